package barometer.ffz.com.barometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Funzioni di utilita' statiche usate da quasi tutte le classi: unita' di misura, conversioni di
 * pressione, altitudine, dati meteo scaricati, tempo, posizione.
 * Le impostazioni si leggono dalle SharedPreferences di default (le stesse di Home).
 */
public class Uty
{
	// -------------------------------------------------------------------- ALTITUDINE
	// altitudine in uso (metri): -100 = nessuna, -10000 = non disponibile
	public static int altitudine = -100;
	// altitudine GPS sul livello del mare (metri), -10000 = non disponibile
	public static int altitudine_gps = -10000;
	// ondulazione del geoide EGM96 nel punto corrente (metri)
	public static double CorrezioneEGM96 = 0;
	public static boolean isCorrezioneEGM96Fatta = false;

	// -------------------------------------------------------------------- METEO
	// true quando i dati meteo sono freschi (scaricati o presi dalla cache recente)
	public static boolean isMeteoOK = false;
	// OpenWeatherMap: temperatura (C), umidita' (%), pressione (hPa), icona ("01d", "10n" ...)
	public static String Temperatura_OW = "", Umidita_OW = "", Pressione_OW = "", Icona_OW = "";
	// met.no: temperatura, umidita', pressione, nuvolosita' (%), simbolo ("Sun", "Rain" ...)
	public static String Temperatura_Forecast = "", Umidita_Forecast = "", Pressione_Forecast = "", PercNuvolosita_Forecast = "", StatoMeteo_Forecast = "";

	// -------------------------------------------------------------------- VARIE
	// messo a true dal widget appena inserito: Home riavvia il lavoro in background
	public static boolean isWidgetInseritoAdesso = false;
	// minuti fra due valori dello storico (24 valori = 24 ore)
	public static int TempoCheckValutazionePerIstogramma = 60;
	// minuti minimi fra due scaricamenti meteo del worker
	public static int TempoCheckStorico = 30;

	// contesto di riserva quando Home non c'e' (worker, widget)
	private static Context contestoApp = null;

	// scaricamento meteo di Uty
	private static boolean isScaricamentoInCorso = false;
	private static long ultimoScaricamentoMs = 0;
	private static String ultimaPosizioneScaricata = "";
	// minuti minimi fra due scaricamenti di Uty nella stessa posizione
	private static final int MINUTI_FRA_SCARICAMENTI = 10;

	// ultima localita' trovata dal geocoder
	private static String ultimaLocalitaCoordinate = "";
	private static String ultimaLocalitaNome = "";

	// stati membri dello Spazio Economico Europeo, Regno Unito e Svizzera
	private static final List<String> STATI_EUROPEI = Arrays.asList(
			"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv",
			"lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no", "gb", "ch");

	// ==================================================================== CONVERSIONI

	// Stringa -> double, 0 se non valida
	public static double ConvertToDouble(String valore)
	{
		try
		{
			return Double.parseDouble(valore.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// Stringa -> int, 0 se non valida
	public static int ConvertToInt32(String valore)
	{
		try
		{
			return Integer.parseInt(valore.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// Stringa -> long, 0 se non valida
	public static long ConvertToLong(String valore)
	{
		try
		{
			return Long.parseLong(valore.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// ==================================================================== IMPOSTAZIONI

	// Contesto per le impostazioni: quello passato, altrimenti Home, altrimenti quello di riserva
	// (MyApplication lo passa all'avvio di ogni processo)
	static Context getContesto(Context contesto)
	{
		if (contesto != null)
		{
			Context app = contesto.getApplicationContext();
			contestoApp = (app != null) ? app : contesto;
			return contesto;
		}
		if (Home.contesto != null)
		{
			return Home.contesto;
		}
		return contestoApp;
	}

	private static String CaricaImpostazioni(String chiave)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContesto(null));
			return prefs.getString(chiave, "");
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	private static void SalvaImpostazioni(String chiave, String valore)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContesto(null));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(chiave, valore);
			editor.commit();
		}
		catch (Exception ex)
		{
		}
	}

	private static float CaricaImpostazioniFloat(String chiave)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContesto(null));
			return prefs.getFloat(chiave, 0);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	private static void SalvaImpostazioniFloat(String chiave, float valore)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContesto(null));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(chiave, valore);
			editor.commit();
		}
		catch (Exception ex)
		{
		}
	}

	// Unita' di pressione scelta: hPa (predefinita), inHg, mmHg, mbar
	private static String getUnitaMisura()
	{
		String unita = CaricaImpostazioni("UnitaMisura");
		if (unita.length() == 0)
		{
			return "hPa";
		}
		return unita;
	}

	// Skin: Gold 0, England 1, Antique 2, Japan 3
	public static int getIdSkin()
	{
		String skin = CaricaImpostazioni("Skin");
		if (skin.equals("England"))
		{
			return 1;
		}
		else if (skin.equals("Antique"))
		{
			return 2;
		}
		else if (skin.equals("Japan"))
		{
			return 3;
		}
		return 0;
	}

	// Numero di valori rilevati (positivi) nello storico delle 24 ore
	public static int getNElementiStorico()
	{
		String storico = CaricaImpostazioni("ServiceStorico");
		if (!storico.contains("#"))
		{
			return 0;
		}
		int n = 0;
		String[] valori = storico.split("#");
		for (int i = 0; i < valori.length; i++)
		{
			if (ConvertToDouble(valori[i]) > 0)
			{
				n++;
			}
		}
		return n;
	}

	// ==================================================================== PRESSIONE

	// Intervallo plausibile di pressione sul livello del mare (hPa)
	public static boolean isPressioneInRange(float pressione)
	{
		return pressione >= 850 && pressione <= 1100;
	}

	// Pressione scaricata (hPa s.l.m.): prima OpenWeatherMap poi met.no, -100 se non c'e'
	public static double getPressione()
	{
		double pressione = ConvertToDouble(Pressione_OW);
		if (pressione > 0)
		{
			return pressione;
		}
		pressione = ConvertToDouble(Pressione_Forecast);
		if (pressione > 0)
		{
			return pressione;
		}
		return -100;
	}

	// Pressione del sensore riportata sul livello del mare con l'altitudine in uso
	public static float PressioneSLM(float pressione)
	{
		return (float) PressioneSLM(pressione, altitudine);
	}

	// Formula barometrica (atmosfera standard): p0 = p * (1 - 0.0065 h / 288.15)^-5.257
	// Senza altitudine (-100 o meno) la pressione resta quella del sensore.
	public static double PressioneSLM(double pressione, float altitudineMetri)
	{
		if (altitudineMetri <= -100)
		{
			return pressione;
		}
		return pressione * Math.pow(1.0 - (0.0065 * altitudineMetri) / 288.15, -5.257);
	}

	// Inversa di PressioneSLM: dalla pressione s.l.m. a quella alla quota data
	public static double PressioneAssoluta(double pressioneSLM, int altitudineMetri)
	{
		if (altitudineMetri <= -100)
		{
			return pressioneSLM;
		}
		return pressioneSLM * Math.pow(1.0 - (0.0065 * altitudineMetri) / 288.15, 5.257);
	}

	// Pressione (hPa) nell'unita' scelta nelle impostazioni
	public static double PressioneInFormatoCorrente(double pressione)
	{
		return PressioneInFormatoCorrente(pressione, getUnitaMisura());
	}

	// Pressione (hPa) nell'unita' richiesta: hPa, mbar, inHg, mmHg
	public static double PressioneInFormatoCorrente(double pressione, String unita)
	{
		if (unita.equals("inHg"))
		{
			return pressione * 0.0295300;
		}
		else if (unita.equals("mmHg"))
		{
			return pressione * 0.750062;
		}
		return pressione;
	}

	// Testo della pressione (hPa) nell'unita' scelta, es. "1013.2 hPa", "29.92 inHg"
	public static String PressioneFormat(double pressione)
	{
		return PressioneFormat(pressione, "%.2f", "%.1f");
	}

	// Testo di una variazione di pressione (hPa) per le notifiche, es. "0.15 hPa"
	public static String PressioneFormatVariazionePerNotifica(double variazione)
	{
		return PressioneFormat(variazione, "%.3f", "%.2f");
	}

	// Valore nell'unita' scelta col formato di inHg o con quello delle altre unita'
	private static String PressioneFormat(double pressione, String formatoInHg, String formato)
	{
		String unita = getUnitaMisura();
		double valore = PressioneInFormatoCorrente(pressione, unita);
		return String.format(unita.equals("inHg") ? formatoInHg : formato, valore) + " " + unita;
	}

	// ==================================================================== ALTITUDINE

	/**
	 * Altitudine da usare (metri): manuale se Setting_AltitudineAuto non e' "OK", altrimenti
	 * quella del GPS corretta con EGM96 (poi la cache di DatiAltitudine). -1000 se non c'e'.
	 */
	public static int getAltitudine(Context contesto)
	{
		getContesto(contesto);

		if (!CaricaImpostazioni("Setting_AltitudineAuto").equals("OK"))
		{
			return ConvertToInt32(CaricaImpostazioni("Setting_AltitudineManuale"));
		}

		if (altitudine_gps > -1000)
		{
			// la ricordo per i prossimi avvii
			if (CaricaImpostazioniFloat("Setting_AltitudineAutoValue") != altitudine_gps)
			{
				SalvaImpostazioniFloat("Setting_AltitudineAutoValue", altitudine_gps);
			}
			return altitudine_gps;
		}

		if (DatiAltitudine.AltitudineCache > -1000)
		{
			return DatiAltitudine.AltitudineCache;
		}

		return -1000;
	}

	/**
	 * Testo dell'altitudine in metri o piedi (UnitaMisuraAltitudine). Con l'altitudine
	 * automatica mostra quella in uso (Uty.altitudine), altrimenti il valore passato.
	 */
	public static String getAltitudineLabel(int altitudineMetri)
	{
		int valore = altitudineMetri;
		if (CaricaImpostazioni("Setting_AltitudineAuto").equals("OK"))
		{
			valore = altitudine;
		}

		boolean isPiedi = CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft");
		String unita = isPiedi ? " ft" : " m";

		// -100 e -10000 indicano nessuna altitudine
		if (valore <= -100)
		{
			return "--" + unita;
		}
		if (isPiedi)
		{
			return Math.round(valore * 3.28084) + unita;
		}
		return valore + unita;
	}

	// Ondulazione del geoide EGM96 (metri) nel punto
	public static double egm96Value(double latitudine, double longitudine)
	{
		return Geoid.getOffset(latitudine, longitudine);
	}

	// ==================================================================== METEO

	// Temperatura in C o F (UnitaMisuraTemperatura), prima OpenWeatherMap poi met.no
	public static String getTemperatura()
	{
		boolean isFahrenheit = CaricaImpostazioni("UnitaMisuraTemperatura").equals("f");
		String unita = isFahrenheit ? "\u00B0F" : "\u00B0C";

		String dato = Temperatura_OW;
		if (dato.length() == 0)
		{
			dato = Temperatura_Forecast;
		}
		if (dato.length() == 0)
		{
			return "--" + unita;
		}

		double gradi = ConvertToDouble(dato);
		if (isFahrenheit)
		{
			gradi = gradi * 9.0 / 5.0 + 32.0;
		}
		return Math.round(gradi) + unita;
	}

	// Umidita' in %, prima OpenWeatherMap poi met.no
	public static String getUmidita()
	{
		String dato = Umidita_OW;
		if (dato.length() == 0)
		{
			dato = Umidita_Forecast;
		}
		if (dato.length() == 0)
		{
			return "--%";
		}
		return Math.round(ConvertToDouble(dato)) + "%";
	}

	/**
	 * Stato del tempo: sole, nuvoloso, pioggia, neve, nebbia, temporali o variabile.
	 * Prima l'icona di OpenWeatherMap ("01d" ... "50n"), poi il simbolo di met.no.
	 */
	public static String getMeteoString()
	{
		String icona = Icona_OW;
		if (icona.length() >= 2)
		{
			String codice = icona.substring(0, 2);
			if (codice.equals("01"))
				return "sole";
			if (codice.equals("02") || codice.equals("03"))
				return "variabile";
			if (codice.equals("04"))
				return "nuvoloso";
			if (codice.equals("09") || codice.equals("10"))
				return "pioggia";
			if (codice.equals("11"))
				return "temporali";
			if (codice.equals("13"))
				return "neve";
			if (codice.equals("50"))
				return "nebbia";
		}

		String simbolo = StatoMeteo_Forecast;
		if (simbolo.length() > 0)
		{
			if (simbolo.contains("Thunder"))
				return "temporali";
			if (simbolo.contains("Snow") || simbolo.contains("Sleet"))
				return "neve";
			if (simbolo.contains("Rain") || simbolo.contains("Drizzle"))
				return "pioggia";
			if (simbolo.contains("Fog"))
				return "nebbia";
			if (simbolo.equals("Sun"))
				return "sole";
			if (simbolo.equals("Cloud"))
				return "nuvoloso";
		}

		return "variabile";
	}

	// Immagine dello stato del tempo
	public static int getIDImageResourcesMeteo()
	{
		String stato = getMeteoString();
		if (stato.equals("sole"))
			return R.drawable.skin_sole_new;
		if (stato.equals("nuvoloso"))
			return R.drawable.skin_nuvoloso_new;
		if (stato.equals("pioggia"))
			return R.drawable.skin_pioggia_new;
		if (stato.equals("neve"))
			return R.drawable.skin_neve_new;
		if (stato.equals("nebbia"))
			return R.drawable.skin_nebbia_new;
		if (stato.equals("temporali"))
			return R.drawable.skin_temporali_new;
		return R.drawable.skin_variabile_new;
	}

	// Chiave OpenWeatherMap
	public static String getTokenOW()
	{
		return ServizioBackground.APIKeyOW;
	}

	/**
	 * Scarica in un thread il meteo della posizione: previsione met.no (XML classic) e meteo
	 * attuale di OpenWeatherMap (mode=xml, al massimo ogni 120 minuti come nei worker).
	 * Riempie i campi _Forecast e _OW, salva StatoMeteoForecast e StatoMeteoOW nello stesso
	 * formato dei worker e, se riuscito, mette isMeteoOK a true.
	 */
	public static void ThreadScaricamentoMeteo(Context contesto, final String latitudine, final String longitudine)
	{
		getContesto(contesto);

		final String posizione = String.format(Locale.US, "%.2f#%.2f", ConvertToDouble(latitudine), ConvertToDouble(longitudine));
		// nuova rispetto all'ultimo scaricamento di questo processo; prima non ce n'e' (i dati
		// vengono dalla cache dell'avvio)
		final boolean isNuovaPosizione = ultimaPosizioneScaricata.length() > 0 && !posizione.equals(ultimaPosizioneScaricata);

		synchronized (Uty.class)
		{
			if (isScaricamentoInCorso)
			{
				return;
			}
			// stessa posizione scaricata da poco: tengo i dati che ho
			if (!isNuovaPosizione && (System.currentTimeMillis() - ultimoScaricamentoMs) < MINUTI_FRA_SCARICAMENTI * 60000L)
			{
				if (Temperatura_OW.length() > 0 || Temperatura_Forecast.length() > 0)
				{
					isMeteoOK = true;
				}
				return;
			}
			isScaricamentoInCorso = true;
		}

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					boolean forecastOK = ScaricaMeteoForecast(latitudine, longitudine);
					boolean owOK = ScaricaMeteoOW(latitudine, longitudine);
					// connessione riuscita se almeno uno dei due ha risposto
					Home.isInternetOK = forecastOK || owOK;

					// OpenWeatherMap non riscaricato: i suoi dati sono di un'altra posizione
					if (!owOK && isNuovaPosizione)
					{
						Temperatura_OW = "";
						Umidita_OW = "";
						Pressione_OW = "";
						Icona_OW = "";
					}

					if (forecastOK || owOK)
					{
						ultimoScaricamentoMs = System.currentTimeMillis();
						ultimaPosizioneScaricata = posizione;
						isMeteoOK = true;
					}
				}
				finally
				{
					isScaricamentoInCorso = false;
				}
			}
		}).start();
	}

	// Scarica il testo di un indirizzo (timeout 25 s come nei worker)
	private static String ScaricaTesto(String indirizzo, String userAgent) throws Exception
	{
		URL url = new URL(indirizzo);
		URLConnection connessione = url.openConnection();
		if (userAgent != null)
		{
			connessione.setRequestProperty("User-Agent", userAgent);
		}
		connessione.setConnectTimeout(25000);
		connessione.setReadTimeout(25000);

		BufferedReader reader = new BufferedReader(new InputStreamReader(connessione.getInputStream()));
		StringBuilder testo = new StringBuilder();
		String linea;
		while ((linea = reader.readLine()) != null)
		{
			testo.append(linea);
		}
		reader.close();
		return testo.toString();
	}

	// Previsione met.no, letta come in MyHourlyWorker.ProcessaDatiMeteoForecast
	private static boolean ScaricaMeteoForecast(String latitudine, String longitudine)
	{
		try
		{
			String tokenUSED = CaricaImpostazioni("TokenHeaderForecast");
			if (tokenUSED.length() < 3)
			{
				tokenUSED = MyHourlyWorker.getTokenHeaderForecast();
				SalvaImpostazioni("TokenHeaderForecast", tokenUSED);
			}

			String html = ScaricaTesto("https://api.met.no/weatherapi/locationforecast/2.0/classic?lat=" + latitudine + "&lon=" + longitudine, tokenUSED);

			String temperatura = MyHourlyWorker.getValueFromTag(html, "maxTemperature", "value");
			String umidita = MyHourlyWorker.getValueFromTag(html, "humidity", "value");
			String pressione = MyHourlyWorker.getValueFromTag(html, "pressure", "value");
			String nuvolosita = MyHourlyWorker.getValueFromTag(html, "cloudiness", "percent");
			String stato = MyHourlyWorker.getValueFromTag(html, "symbol", "id");

			Temperatura_Forecast = temperatura;
			Umidita_Forecast = umidita;
			Pressione_Forecast = pressione;
			PercNuvolosita_Forecast = nuvolosita;
			StatoMeteo_Forecast = stato;

			SalvaImpostazioni("StatoMeteoForecast", getTimeTotaleMinuti() + "#" + temperatura + "#" + umidita + "#" + pressione + "#" + nuvolosita + "#" + stato);

			return true;
		}
		catch (Exception err)
		{
			Log.e("Uty", "ScaricaMeteoForecast: " + err);
			return false;
		}
	}

	// Meteo attuale OpenWeatherMap, con il limite di una chiamata ogni 120 minuti dei worker
	private static boolean ScaricaMeteoOW(String latitudine, String longitudine)
	{
		try
		{
			int tentativi = ConvertToInt32(CaricaImpostazioni("MeteoOW_tentativi")) + 1;
			SalvaImpostazioni("MeteoOW_tentativi", "" + tentativi);
			int ultimoDownloadMeteoOW = ConvertToInt32(CaricaImpostazioni("UltimoDownloadMeteoOW"));
			if (getTimeTotaleMinuti_int() - ultimoDownloadMeteoOW < 120)
			{
				return false;
			}
			SalvaImpostazioni("UltimoDownloadMeteoOW", "" + getTimeTotaleMinuti_int());

			int chiamate = ConvertToInt32(CaricaImpostazioni("MeteoOW_chiamate")) + 1;
			SalvaImpostazioni("MeteoOW_chiamate", "" + chiamate);

			String token = CaricaImpostazioni("MeteoOW_token");
			if (token.length() < 2)
			{
				token = getTokenOW();
				SalvaImpostazioni("MeteoOW_token", token);
			}

			String html = ScaricaTesto("https://api.openweathermap.org/data/2.5/weather?lat=" + latitudine + "&lon=" + longitudine + "&appid=" + token + "&units=metric&lang=it&mode=xml", null);

			String temperatura = MyHourlyWorker.getValueFromTag(html, "temperature ", "value");
			String umidita = MyHourlyWorker.getValueFromTag(html, "humidity", "value");
			String pressione = MyHourlyWorker.getValueFromTag(html, "pressure", "value");
			String icona = MyHourlyWorker.getValueFromTag(html, "weather", "icon");

			Temperatura_OW = temperatura;
			Umidita_OW = umidita;
			Pressione_OW = pressione;
			Icona_OW = icona;

			// stato completo salvato solo con tutti i campi
			if (temperatura.length() > 0 && umidita.length() > 0 && pressione.length() > 0 && icona.length() > 0)
			{
				SalvaImpostazioni("StatoMeteoOW", getTimeTotaleMinuti() + "#" + temperatura + "#" + umidita + "#" + pressione + "#" + icona);
			}

			return true;
		}
		catch (Exception err)
		{
			Log.e("Uty", "ScaricaMeteoOW: " + err);
			return false;
		}
	}

	// ==================================================================== TEMPO

	// Minuti dal 1970 nell'ora locale (fuso orario compreso)
	private static long getMinutiLocali()
	{
		long ms = System.currentTimeMillis();
		return (ms + TimeZone.getDefault().getOffset(ms)) / 60000L;
	}

	// Minuti totali come stringa (Integer.parseInt la accetta)
	public static String getTimeTotaleMinuti()
	{
		return "" + getMinutiLocali();
	}

	public static int getTimeTotaleMinuti_int()
	{
		return (int) getMinutiLocali();
	}

	// Minuti dal 1/1/2000 (stanno in un float delle impostazioni)
	public static long getTotalMinuteFrom2000()
	{
		// 946684800000 = 1/1/2000 00:00 in millisecondi dal 1970
		return getMinutiLocali() - 946684800000L / 60000L;
	}

	// Data e ora correnti, es. "21/06/2024 18:30"
	public static String getOraData()
	{
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
	}

	// ==================================================================== POSIZIONE

	// Posizione salvata: "lat#lon#minuti"
	public static String ComponiDatiPosizione(String latitudine, String longitudine)
	{
		return latitudine + "#" + longitudine + "#" + getTimeTotaleMinuti();
	}

	/**
	 * Ultima posizione valida fra quelle salvate: la piu' recente fra UltimaPosizione (app) e
	 * UltimaPosizioneGeoCode ("lat#lon#minuti"), altrimenti UltimaPosizioneService ("lat#lon").
	 * null se nessuna e' valida.
	 */
	public static Location getUltimaLocationValida(String posizioneService, String posizioneApp, String posizioneGeoCode)
	{
		Location migliore = null;
		long tempoMigliore = Long.MIN_VALUE;

		String[] conTempo = { posizioneApp, posizioneGeoCode };
		for (int i = 0; i < conTempo.length; i++)
		{
			if (conTempo[i] == null)
				continue;
			String[] valori = conTempo[i].split("#");
			if (valori.length != 3)
				continue;
			Location loc = CreaLocation(valori[0], valori[1], i == 0 ? "UltimaPosizione" : "UltimaPosizioneGeoCode");
			long tempo = ConvertToLong(valori[2]);
			if (loc != null && tempo > tempoMigliore)
			{
				migliore = loc;
				tempoMigliore = tempo;
			}
		}

		if (migliore == null && posizioneService != null)
		{
			String[] valori = posizioneService.split("#");
			if (valori.length == 2)
			{
				migliore = CreaLocation(valori[0], valori[1], "UltimaPosizioneService");
			}
		}

		return migliore;
	}

	// Location dalle coordinate in testo, null se non valide
	private static Location CreaLocation(String latitudine, String longitudine, String fornitore)
	{
		try
		{
			double lat = Double.parseDouble(latitudine.trim());
			double lon = Double.parseDouble(longitudine.trim());
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || (lat == -1 && lon == -1))
			{
				return null;
			}
			Location loc = new Location(fornitore);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			return loc;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Nome della localita' (Geocoder), "" se non trovato. L'ultimo risultato resta in memoria,
	 * cosi' le chiamate ripetute sulla stessa posizione non rifanno la ricerca.
	 */
	public static String getLocationNameFromLatLong(Context contesto, double latitudine, double longitudine)
	{
		if (latitudine == -1 && longitudine == -1)
		{
			return "";
		}

		String coordinate = latitudine + "#" + longitudine;
		if (coordinate.equals(ultimaLocalitaCoordinate))
		{
			return ultimaLocalitaNome;
		}

		String nome = "";
		try
		{
			Context c = getContesto(contesto);
			if (Geocoder.isPresent())
			{
				Geocoder geocoder = new Geocoder(c, Locale.getDefault());
				List<Address> indirizzi = geocoder.getFromLocation(latitudine, longitudine, 1);
				if (indirizzi != null && indirizzi.size() > 0)
				{
					Address a = indirizzi.get(0);
					if (a.getLocality() != null)
						nome = a.getLocality();
					else if (a.getSubAdminArea() != null)
						nome = a.getSubAdminArea();
					else if (a.getAdminArea() != null)
						nome = a.getAdminArea();
					else if (a.getCountryName() != null)
						nome = a.getCountryName();
				}
			}
		}
		catch (Exception e)
		{
			return "";
		}

		ultimaLocalitaCoordinate = coordinate;
		ultimaLocalitaNome = nome;
		return nome;
	}

	// Utente in uno stato dello Spazio Economico Europeo (o Regno Unito, Svizzera): SIM, rete o lingua
	public static boolean isEuropeanState(Context contesto)
	{
		String nazione = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) getContesto(contesto).getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
			{
				nazione = tm.getSimCountryIso();
				if (nazione == null || nazione.length() != 2)
				{
					nazione = tm.getNetworkCountryIso();
				}
			}
		}
		catch (Exception e)
		{
			nazione = "";
		}

		if (nazione == null || nazione.length() != 2)
		{
			nazione = Locale.getDefault().getCountry();
		}

		return STATI_EUROPEI.contains(nazione.toLowerCase(Locale.US));
	}

	// Schermo grande (large o xlarge)
	public static boolean isTablet(Context contesto)
	{
		int dimensione = getContesto(contesto).getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return dimensione >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
