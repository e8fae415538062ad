/*
 * Parte del server sostituto locale (vedi ServerSostituto), usato dai test e dal comando di
 * avvio: NON sono i servizi reali. Sostituisce il meteo attuale (api.openweathermap.org),
 * le previsioni classic (api.met.no) e la quota (elevation-api.io), calcolando ogni risposta
 * dalla posizione chiesta, dall'ora e dai file data/stazioni.csv e data/condizioni.csv.
 */
package sostituti;

import static sostituti.ServerSostituto.distanzaKm;
import static sostituti.ServerSostituto.leggi;
import static sostituti.ServerSostituto.numero;
import static sostituti.ServerSostituto.xml;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sostituti.ServerSostituto.Risposta;

public class DatiMeteoSostituti
{
	private static final long ORA = 3600000L;
	private static final String[] BUSSOLA = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	/**
	 * Il meteo di un punto: "vicina" e' la riga della stazione piu' vicina (nome, paese,
	 * direzione del vento, condizione); "v" le medie pesate 1/d^2 delle 3 piu' vicine:
	 * 0 quota, 1 temperatura media, 2 escursione, 3 umidita', 4 pressione, 5 tendenza,
	 * 6 vento, 7 nuvole.
	 */
	record Punto(double lat, double lon, String[] vicina, String[] condizione, double[] v)
	{
		// temperatura (C) all'ora ms: massimo alle 15 ora solare del luogo
		double temperatura(long ms)
		{
			double oraLocale = ms / (double) ORA + lon / 15;
			return v[1] + v[2] / 2 * Math.cos(2 * Math.PI * (oraLocale - 15) / 24);
		}
	}

	static Punto punto(double lat, double lon) throws IOException
	{
		List<String[]> stazioni = leggi("stazioni.csv");
		stazioni.sort(Comparator.comparingDouble(r -> distanzaKm(lat, lon, d(r[2]), d(r[3]))));
		double[] somma = new double[8];
		double pesi = 0;
		for (String[] r : stazioni.subList(0, Math.min(3, stazioni.size())))
		{
			double km = distanzaKm(lat, lon, d(r[2]), d(r[3]));
			double peso = 1 / Math.max(km * km, 1e-6);
			for (int i = 0; i < 8; i++)
				somma[i] += peso * d(r[i < 7 ? 4 + i : 12]);
			pesi += peso;
		}
		for (int i = 0; i < 8; i++)
			somma[i] /= pesi;
		String[] vicina = stazioni.get(0);
		String[] condizione = leggi("condizioni.csv").stream().filter(c -> c[0].equals(vicina[13])).findFirst().orElseThrow();
		return new Punto(lat, lon, vicina, condizione, somma);
	}

	/** /data/2.5/weather?lat&lon&appid&units&lang&mode=xml: meteo attuale in XML. */
	static Risposta meteoAttuale(String percorso, Map<String, String> p) throws IOException
	{
		// The reply is always XML, whatever mode says. OpenWeatherMap answers in JSON unless
		// mode=xml is given.
		if (!percorso.equals("/data/2.5/weather"))
			return errore(404, "Internal error");
		if (p.get("appid") == null || leggi("chiavi.txt").stream().noneMatch(c -> c[0].equals(p.get("appid"))))
			return errore(401, "Invalid API key");
		if (p.get("lat") == null || p.get("lon") == null)
			return errore(400, "Nothing to geocode");
		double lat = numero(p.get("lat"), -90, 90), lon = numero(p.get("lon"), -180, 180);
		if (Double.isNaN(lat))
			return errore(400, "wrong latitude");
		if (Double.isNaN(lon))
			return errore(400, "wrong longitude");

		long adesso = ServerSostituto.adesso();
		Punto pt = punto(lat, lon);
		// unita': metric (C, m/s), imperial (F, mph), altrimenti standard (K, m/s)
		String unita = p.getOrDefault("units", "standard");
		double c = pt.temperatura(adesso), min = pt.v()[1] - pt.v()[2] / 2, max = pt.v()[1] + pt.v()[2] / 2;
		String nomeUnita = unita.equals("metric") ? "celsius" : unita.equals("imperial") ? "fahrenheit" : "kelvin";
		double vento = unita.equals("imperial") ? pt.v()[6] * 2.23694 : pt.v()[6];
		String[] cond = pt.condizione();
		// Only lang=it changes the text, taking column 6 instead of 5. OpenWeatherMap translates
		// descriptions into many languages.
		String testo = "it".equals(p.get("lang")) ? cond[6] : cond[5];
		String icona = cond[0] + (giorno(lat, lon, adesso) ? "d" : "n");
		long[] sole = albaTramonto(lat, lon, adesso);
		// The offset is the longitude rounded to whole hours. It ignores real time zones and
		// daylight saving, which OpenWeatherMap's timezone shift reflects.
		int fuso = (int) Math.round(lon / 15) * 3600;
		String nome = pt.vicina()[0], paese = pt.vicina()[1];

		return new Risposta(200, "application/xml; charset=utf-8", String.format(Locale.ROOT,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current><city id=\"0\" name=\"%s\"><coord lon=\"%.4f\" lat=\"%.4f\"></coord>"
						+ "<country>%s</country><timezone>%d</timezone><sun rise=\"%s\" set=\"%s\"></sun></city>"
						+ "<temperature value=\"%.2f\" min=\"%.2f\" max=\"%.2f\" unit=\"%s\"></temperature>"
						+ "<humidity value=\"%.0f\" unit=\"%%\"></humidity><pressure value=\"%.0f\" unit=\"hPa\"></pressure>"
						+ "<wind><speed value=\"%.1f\" unit=\"%s\"></speed><direction value=\"%s\" code=\"%s\"></direction></wind>"
						+ "<clouds value=\"%.0f\"></clouds><weather number=\"%s\" value=\"%s\" icon=\"%s\"></weather>"
						+ "<lastupdate value=\"%s\"></lastupdate></current>",
				xml(nome), lon, lat, paese, fuso, locale(sole[0]), locale(sole[1]),
				inUnita(c, unita), inUnita(min, unita), inUnita(max, unita), nomeUnita,
				pt.v()[3], pt.v()[4], vento, unita.equals("imperial") ? "mph" : "m/s",
				pt.vicina()[11], bussola(d(pt.vicina()[11])), pt.v()[7], cond[1], xml(testo), icona,
				locale(adesso)));
	}

	private static Risposta errore(int stato, String messaggio)
	{
		return new Risposta(stato, "application/xml; charset=utf-8",
				"<ClientError><cod>" + stato + "</cod><message>" + messaggio + "</message></ClientError>");
	}

	/**
	 * /weatherapi/locationforecast/2.0/classic?lat&lon: 24 ore di previsione in XML; per ogni
	 * ora il punto (temperatura, vento, umidita', pressione con la sua tendenza, nuvole),
	 * l'intervallo di un'ora (pioggia, simbolo) e, ogni 6 ore, quello di 6 ore con min/max.
	 */
	static Risposta previsione(String percorso, Map<String, String> p) throws IOException
	{
		// Request headers never reach this handler, so a request without a User-Agent is answered.
		// met.no refuses requests that lack an identifying one.
		if (!percorso.equals("/weatherapi/locationforecast/2.0/classic"))
			return new Risposta(404, "text/plain", "Not Found");
		double lat = numero(p.getOrDefault("lat", ""), -90, 90), lon = numero(p.getOrDefault("lon", ""), -180, 180);
		if (Double.isNaN(lat) || Double.isNaN(lon))
			return new Risposta(400, "text/plain", "Bad Request: lat/lon missing or out of range");

		long adesso = ServerSostituto.adesso();
		long inizio = Instant.ofEpochMilli(adesso).truncatedTo(ChronoUnit.HOURS).toEpochMilli();
		Punto pt = punto(lat, lon);
		String[] cond = pt.condizione();
		String luogo = String.format(Locale.ROOT, "<location altitude=\"%.0f\" latitude=\"%.4f\" longitude=\"%.4f\">", pt.v()[0], lat, lon);
		String simbolo = "<symbol id=\"" + cond[2] + "\" number=\"" + cond[3] + "\"/>";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata created=\"" + z(adesso)
				+ "\"><meta><model name=\"sostituto\" from=\"" + z(inizio) + "\" to=\"" + z(inizio + 24 * ORA) + "\"/></meta>"
				+ "<product class=\"pointData\">\n");
		// There are only 24 hourly steps from the current hour, while met.no's forecast spans
		// several days. Every hour repeats the same wind, humidity, cloud, rain and symbol.
		// Pressure moves linearly by v[5] per hour.
		for (int h = 0; h < 24; h++)
		{
			long t = inizio + h * ORA;
			sb.append(String.format(Locale.ROOT, "<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s"
							+ "<temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/><windDirection id=\"dd\" deg=\"%s\" name=\"%s\"/>"
							+ "<windSpeed id=\"ff\" mps=\"%.1f\"/><humidity value=\"%.1f\" unit=\"percent\"/>"
							+ "<pressure id=\"pr\" unit=\"hPa\" value=\"%.1f\"/><cloudiness id=\"NN\" percent=\"%.1f\"/></location></time>\n",
					z(t), z(t), luogo, pt.temperatura(t), pt.vicina()[11], bussola(d(pt.vicina()[11])), pt.v()[6],
					pt.v()[3], pt.v()[4] + pt.v()[5] * h, pt.v()[7]));
			sb.append(String.format(Locale.ROOT, "<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s"
					+ "<precipitation unit=\"mm\" value=\"%.1f\"/>%s</location></time>\n", z(t), z(t + ORA), luogo, d(cond[4]), simbolo));
			if (h % 6 == 0)
			{
				double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE;
				for (int k = 0; k < 6; k++)
				{
					tMin = Math.min(tMin, pt.temperatura(t + k * ORA));
					tMax = Math.max(tMax, pt.temperatura(t + k * ORA));
				}
				sb.append(String.format(Locale.ROOT, "<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s"
								+ "<precipitation unit=\"mm\" value=\"%.1f\"/><minTemperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>"
								+ "<maxTemperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>%s</location></time>\n",
						z(t), z(t + 6 * ORA), luogo, 6 * d(cond[4]), tMin, tMax, simbolo));
			}
		}
		return new Risposta(200, "application/xml; charset=utf-8", sb.append("</product></weatherdata>\n").toString());
	}

	/** /api/elevation?points=(lat,lon),(lat,lon)...: quota media pesata delle stazioni, in JSON. */
	static Risposta quota(String percorso, Map<String, String> p) throws IOException
	{
		String punti = p.get("points");
		if (!percorso.equals("/api/elevation"))
			return new Risposta(404, "application/json", "{\"message\":\"Not Found\"}");
		if (punti == null || !punti.replace(" ", "").matches("(\\([^()]*\\),?)+"))
			return new Risposta(400, "application/json", "{\"message\":\"points parameter missing or malformed\"}");
		StringBuilder sb = new StringBuilder("{\"elevations\":[");
		Matcher m = Pattern.compile("\\(([^,()]*),([^,()]*)\\)").matcher(punti.replace(" ", ""));
		int n = 0;
		while (m.find())
		{
			double lat = numero(m.group(1), -90, 90), lon = numero(m.group(2), -180, 180);
			if (Double.isNaN(lat) || Double.isNaN(lon))
				return new Risposta(400, "application/json", "{\"message\":\"invalid coordinates " + ServerSostituto.json(m.group()) + "\"}");
			// Each height is the altitude of the three nearest stations in stazioni.csv, weighted
			// by inverse square distance, not a terrain height. The resolution added below is
			// fixed text.
			sb.append(n++ > 0 ? "," : "").append(String.format(Locale.ROOT,
					"{\"lat\":%s,\"lon\":%s,\"elevation\":%.1f}", lat, lon, punto(lat, lon).v()[0]));
		}
		return new Risposta(200, "application/json", sb.append("],\"resolution\":\"5000m\"}").toString());
	}

	private static double inUnita(double celsius, String unita)
	{
		return unita.equals("metric") ? celsius : unita.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
	}

	// declinazione del sole (radianti) nel giorno di ms
	private static double declinazione(long ms)
	{
		int giorno = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).getDayOfYear();
		return Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (giorno + 10) / 365.0));
	}

	// vero se il sole e' sopra l'orizzonte nel punto all'ora ms
	static boolean giorno(double lat, double lon, long ms)
	{
		double f = Math.toRadians(lat), dec = declinazione(ms);
		double angoloOrario = Math.toRadians(15 * ((ms % (24 * ORA)) / (double) ORA + lon / 15 - 12));
		double sinAltezza = Math.sin(f) * Math.sin(dec) + Math.cos(f) * Math.cos(dec) * Math.cos(angoloOrario);
		return sinAltezza > Math.sin(Math.toRadians(-0.833));
	}

	// {alba, tramonto} in ms del giorno UTC di ms (notte o giorno polare: mezzogiorno o +-12 h)
	static long[] albaTramonto(double lat, double lon, long ms)
	{
		double f = Math.toRadians(lat), dec = declinazione(ms);
		double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(f) * Math.sin(dec)) / (Math.cos(f) * Math.cos(dec));
		double oreH = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
		long mezzanotte = ms - ms % (24 * ORA);
		double mezzogiorno = 12 - lon / 15;
		return new long[] { mezzanotte + (long) ((mezzogiorno - oreH) * ORA), mezzanotte + (long) ((mezzogiorno + oreH) * ORA) };
	}

	private static String bussola(double gradi)
	{
		return BUSSOLA[(int) Math.round(((gradi % 360) + 360) % 360 / 45) % 8];
	}

	// ora UTC senza fuso, come nelle date del meteo attuale
	private static String locale(long ms)
	{
		return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "");
	}

	// ora UTC con la Z, come nelle previsioni
	private static String z(long ms)
	{
		return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static double d(String s)
	{
		return Double.parseDouble(s.trim());
	}
}
