/*
 * Parte del server sostituto locale (vedi ServerSostituto), usato dai test e dal comando di
 * avvio: NON sono i servizi reali. Sostituisce il feed ATOM per paese (feeds.meteoalarm.org),
 * gli avvisi attivi USA in GeoJSON (api.weather.gov) e le celle del radar DPC
 * (radar-api.protezionecivile.it), da data/meteoalarm.csv, data/nws.csv e data/celle-dpc.csv,
 * con i tempi contati dall'ora della richiesta.
 */
package sostituti;

import static sostituti.ServerSostituto.iso;
import static sostituti.ServerSostituto.json;
import static sostituti.ServerSostituto.leggi;
import static sostituti.ServerSostituto.numero;
import static sostituti.ServerSostituto.xml;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sostituti.ServerSostituto.Risposta;

public class AllerteSostitute
{
	private static final long MINUTO = 60000L;
	private static final String[] LIVELLI = { "Minor", "1; green", "Moderate", "2; yellow", "Severe", "3; orange", "Extreme", "4; red" };

	/** /feeds/meteoalarm-legacy-atom-<paese>: gli avvisi di quel paese; paese sconosciuto 404. */
	static Risposta meteoAlarm(String percorso) throws IOException
	{
		String prefisso = "/feeds/meteoalarm-legacy-atom-";
		List<String[]> righe = leggi("meteoalarm.csv");
		String paese = percorso.startsWith(prefisso) ? percorso.substring(prefisso.length()) : "";
		if (!Arrays.asList(righe.get(0)[1].split(",")).contains(paese))
			return new Risposta(404, "text/plain", "Not Found");

		long adesso = ServerSostituto.adesso();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cap=\"urn:oasis:names:tc:emergency:cap:1.2\">\n"
				+ "<id>https://feeds.meteoalarm.org" + percorso + "</id><title>" + paese + "</title><updated>" + iso(adesso) + "</updated>\n");
		int n = 0;
		for (String[] r : righe.subList(1, righe.size()))
		{
			if (!r[0].equals(paese))
				continue;
			int i = Arrays.asList(LIVELLI).indexOf(r[4]);
			String livello = i >= 0 ? LIVELLI[i + 1] + "; " + r[4] : "";
			// Each entry's updated time is the request time, and its id is its position in this
			// reply. The same warning therefore has no stable id or update time across requests,
			// unlike the real feed.
			sb.append("<entry><id>urn:sostituto:").append(paese).append(':').append(++n).append("</id><title>")
					.append(xml(r[3] + " - " + r[2])).append("</title><updated>").append(iso(adesso)).append("</updated>")
					.append("<cap:areaDesc>").append(xml(r[2])).append("</cap:areaDesc>")
					.append("<cap:event>").append(xml(r[3])).append("</cap:event>")
					.append("<cap:severity>").append(r[4]).append("</cap:severity>")
					.append("<cap:onset>").append(iso(adesso + Long.parseLong(r[6]) * MINUTO)).append("</cap:onset>")
					.append("<cap:expires>").append(iso(adesso + Long.parseLong(r[7]) * MINUTO)).append("</cap:expires>")
					.append("<cap:awareness_level>").append(livello).append("</cap:awareness_level>")
					.append("<cap:awareness_type>").append(r[5]).append("</cap:awareness_type>")
					.append("<cap:geocode><valueName>EMMA_ID</valueName><value>").append(r[1]).append("</value></cap:geocode></entry>\n");
		}
		return new Risposta(200, "application/atom+xml; charset=utf-8", sb.append("</feed>\n").toString());
	}

	/**
	 * /alerts/active?point=lat,lon: gli avvisi non scaduti il cui rettangolo contiene il punto
	 * (senza point: tutti), in GeoJSON. Punto malformato o fuori intervallo: 400.
	 */
	static Risposta nws(String percorso, Map<String, String> p) throws IOException
	{
		if (!percorso.equals("/alerts/active"))
			return new Risposta(404, "application/problem+json", "{\"title\":\"Not Found\",\"status\":404}");
		double lat = 0, lon = 0;
		String punto = p.get("point");
		if (punto != null)
		{
			String[] ll = punto.split(",");
			lat = ll.length == 2 ? numero(ll[0], -90, 90) : Double.NaN;
			lon = ll.length == 2 ? numero(ll[1], -180, 180) : Double.NaN;
			if (Double.isNaN(lat) || Double.isNaN(lon))
				return new Risposta(400, "application/problem+json",
						"{\"title\":\"Bad Request\",\"status\":400,\"detail\":\"Invalid point: " + json(punto) + "\"}");
		}

		long adesso = ServerSostituto.adesso();
		StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
		int n = 0;
		for (String[] r : leggi("nws.csv"))
		{
			double latMin = Double.parseDouble(r[3]), lonMin = Double.parseDouble(r[4]);
			double latMax = Double.parseDouble(r[5]), lonMax = Double.parseDouble(r[6]);
			long scade = adesso + Long.parseLong(r[8]) * MINUTO;
			// The alert area is the latitude/longitude rectangle in columns 3 to 6. The point test
			// is a box check, and the geometry is always that closed box. NWS alerts carry real
			// polygons, or a null geometry with zone references.
			if (scade < adesso || punto != null && (lat < latMin || lat > latMax || lon < lonMin || lon > lonMax))
				continue;
			String id = "urn:oid:sostituto." + (n + 1);
			String fine = r[9].isEmpty() ? "null" : "\"" + iso(adesso + Long.parseLong(r[9]) * MINUTO) + "\"";
			sb.append(n++ > 0 ? "," : "").append(String.format(Locale.ROOT,
					"{\"id\":\"https://api.weather.gov/alerts/%s\",\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\","
							+ "\"coordinates\":[[[%s,%s],[%s,%s],[%s,%s],[%s,%s],[%s,%s]]]},\"properties\":{\"id\":\"%s\","
							+ "\"areaDesc\":\"%s\",\"onset\":\"%s\",\"expires\":\"%s\",\"ends\":%s,\"status\":\"Actual\","
							+ "\"messageType\":\"Alert\",\"severity\":\"%s\",\"event\":\"%s\",\"headline\":\"%s\"}}",
					id, lonMin, latMin, lonMax, latMin, lonMax, latMax, lonMin, latMax, lonMin, latMin, id, json(r[2]),
					iso(adesso + Long.parseLong(r[7]) * MINUTO), iso(scade), fine, r[1], json(r[0]),
					json(r[0] + " for " + r[2])));
		}
		return new Risposta(200, "application/geo+json", sb.append("],\"title\":\"Current watches, warnings, and advisories\",\"updated\":\"")
				.append(iso(adesso)).append("\"}").toString());
	}

	/**
	 * /wide/product/hrd/cells?minutes=N: l'ultimo campione (ora della richiesta arrotondata ai
	 * 5 minuti) e le celle viste negli ultimi N minuti, nel JSON descritto in DpcRadar.java.
	 */
	static Risposta radarDpc(String percorso, Map<String, String> p) throws IOException
	{
		if (!percorso.equals("/wide/product/hrd/cells"))
			return new Risposta(404, "application/json", "{\"error\":\"Not Found\"}");
		double minuti = numero(p.getOrDefault("minutes", ""), 1, 1440);
		if (Double.isNaN(minuti) || minuti != Math.floor(minuti))
			return new Risposta(400, "application/json", "{\"error\":\"minutes must be an integer from 1 to 1440\"}");

		long adesso = ServerSostituto.adesso();
		long campione = adesso - adesso % (5 * MINUTO);
		StringBuilder sb = new StringBuilder("{\"time\":" + campione + ",\"cells\":[");
		int n = 0;
		for (String[] r : leggi("celle-dpc.csv"))
		{
			long tempo = campione - Long.parseLong(r[0]) * MINUTO;
			if (tempo < adesso - (long) minuti * MINUTO)
				continue;
			sb.append(n++ > 0 ? "," : "").append(String.format(Locale.ROOT,
					"{\"id\":\"c%d\",\"time\":%d,\"lat\":%s,\"lon\":%s,\"motion\":{\"direction\":%s,\"speed\":%s},\"poh\":%s,\"sri\":%s}",
					n, tempo, r[1], r[2], r[3], r[4], r[5], r[6]));
		}
		return new Risposta(200, "application/json", sb.append("]}").toString());
	}
}
