/*
 * Server sostituto locale, usato dai test e dal comando di avvio: NON e' nessuno dei servizi
 * reali. Risponde in TLS (com.sun.net.httpserver.HttpsServer) ai nomi che l'app chiama
 * (meteo attuale, previsioni, quota, tasselli della mappa, allerte, radar DPC) con risposte
 * calcolate da ogni richiesta e dai piccoli file di stubs/server/data.
 * Il file hosts (-Djdk.net.hosts.file) manda quei nomi all'indirizzo di loopback su cui il
 * server si mette in ascolto; il certificato e' in -Dserversostituto.keystore.
 */
package sostituti;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerSostituto
{
	// una risposta: stato HTTP, tipo del contenuto, corpo
	public record Risposta(int stato, String tipo, byte[] corpo)
	{
		Risposta(int stato, String tipo, String corpo)
		{
			this(stato, tipo, corpo.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final String AVVIATO = "serversostituto.avviato";

	/**
	 * Avvia il server una volta per JVM e ritorna. Il segno sta nelle proprieta' di sistema,
	 * comuni a tutti i class loader (i sandbox di Robolectric caricano la classe piu' volte).
	 * Se l'indirizzo e' gia' occupato da un altro processo della stessa build, si usa quello e,
	 * quando quel processo finisce, il server passa a questo.
	 */
	public static void avvia() throws Exception
	{
		synchronized (System.getProperties())
		{
			if (System.getProperty(AVVIATO) != null)
				return;
			String password = System.getProperty("serversostituto.password", "sostituto");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("serversostituto.keystore")))
			{
				ks.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			// l'indirizzo e' quello che il file hosts da' ai nomi serviti
			InetAddress indirizzo;
			try
			{
				indirizzo = InetAddress.getByName("api.met.no");
			}
			catch (Exception e)
			{
				indirizzo = InetAddress.getLoopbackAddress();
			}
			int porta = Integer.parseInt(System.getProperty("serversostituto.porta", "443"));
			if (!ascolta(indirizzo, porta, ssl))
			{
				System.err.println("ServerSostituto: " + indirizzo.getHostAddress() + ":" + porta + " gia' in uso, uso quello");
				System.setProperty(AVVIATO, "esterno");
				// chi lo tiene (un altro fork dei test) puo' finire prima: allora subentra questo processo
				InetAddress occupato = indirizzo;
				Thread subentro = new Thread(() ->
				{
					try
					{
						while (!(libero(occupato, porta) && ascolta(occupato, porta, ssl)))
							Thread.sleep(50);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}, "ServerSostituto-subentro");
				subentro.setDaemon(true);
				subentro.start();
				return;
			}
			System.setProperty(AVVIATO, indirizzo.getHostAddress() + ":" + porta);
		}
	}

	// vero se nessuno ascolta su indirizzo:porta (lo occupa e lo rilascia subito; un tentativo
	// fallito di HttpsServer.create non chiuderebbe il suo canale)
	private static boolean libero(InetAddress indirizzo, int porta)
	{
		try (java.net.ServerSocket prova = new java.net.ServerSocket())
		{
			prova.bind(new InetSocketAddress(indirizzo, porta));
			return true;
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}

	// si mette in ascolto sull'indirizzo; false se e' gia' occupato
	private static boolean ascolta(InetAddress indirizzo, int porta, SSLContext ssl) throws Exception
	{
		HttpsServer server;
		try
		{
			server = HttpsServer.create(new InetSocketAddress(indirizzo, porta), 0);
		}
		catch (java.net.BindException e)
		{
			return false;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r ->
		{
			Thread t = new Thread(r, "ServerSostituto");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ServerSostituto::gestisci);
		// il thread del dispatcher eredita "daemon" da chi chiama start(): cosi' non
		// trattiene la JVM dei test
		Thread avvio = new Thread(server::start);
		avvio.setDaemon(true);
		avvio.start();
		avvio.join();
		return true;
	}

	private static void gestisci(HttpExchange ex) throws java.io.IOException
	{
		Risposta r;
		try
		{
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			String percorso = ex.getRequestURI().getRawPath();
			Map<String, String> p = parametri(ex.getRequestURI().getRawQuery());
			if (!"GET".equals(ex.getRequestMethod()))
				r = new Risposta(405, "text/plain", "Method Not Allowed");
			else
				r = switch (host)
				{
					case "api.openweathermap.org" -> DatiMeteoSostituti.meteoAttuale(percorso, p);
					case "api.met.no" -> DatiMeteoSostituti.previsione(percorso, p);
					case "elevation-api.io" -> DatiMeteoSostituti.quota(percorso, p);
					case "tile.openstreetmap.org" -> tassello(percorso);
					case "feeds.meteoalarm.org" -> AllerteSostitute.meteoAlarm(percorso);
					case "api.weather.gov" -> AllerteSostitute.nws(percorso, p);
					case "radar-api.protezionecivile.it" -> AllerteSostitute.radarDpc(percorso, p);
					default -> new Risposta(404, "text/plain", "Not Found");
				};
		}
		catch (Exception e)
		{
			e.printStackTrace();
			r = new Risposta(500, "text/plain", "Internal Server Error");
		}
		ex.getResponseHeaders().set("Content-Type", r.tipo());
		ex.sendResponseHeaders(r.stato(), r.corpo().length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(r.corpo());
		}
	}

	// parametri della query, separati da '&' come nei servizi reali (';' resta nel valore)
	static Map<String, String> parametri(String query)
	{
		Map<String, String> p = new HashMap<>();
		if (query == null)
			return p;
		for (String coppia : query.split("&"))
		{
			int uguale = coppia.indexOf('=');
			if (uguale > 0)
				p.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
						URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	// numero da un parametro; NaN se manca, non e' un numero o esce da [min, max]
	static double numero(String s, double min, double max)
	{
		try
		{
			double v = Double.parseDouble(s.trim());
			return v >= min && v <= max ? v : Double.NaN;
		}
		catch (Exception e)
		{
			return Double.NaN;
		}
	}

	// ora reale in ms, dall'orologio di sistema (mai da quello finto di Robolectric)
	static long adesso()
	{
		return Clock.systemUTC().millis();
	}

	// data ISO-8601 in UTC, al secondo: 2025-06-01T12:00:00+00:00
	static String iso(long ms)
	{
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")
				.format(Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC));
	}

	// righe di un file dati (campi separati da |), senza righe vuote e commenti '#'
	static List<String[]> leggi(String nome) throws java.io.IOException
	{
		Path file = Path.of(System.getProperty("serversostituto.dati", "stubs/server/data"), nome);
		List<String[]> righe = new ArrayList<>();
		for (String riga : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!riga.isBlank() && !riga.startsWith("#"))
				righe.add(riga.split("\\|", -1));
		return righe;
	}

	// distanza in km (haversine)
	static double distanzaKm(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// testo dentro un attributo o un elemento XML
	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	// testo dentro una stringa JSON
	static String json(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Tassello della mappa /z/x/y.png (256x256): un colore che cambia con la posizione del
	 * tassello, una griglia ogni 64 px e il bordo. Fuori dalla griglia dello zoom: 404.
	 */
	static Risposta tassello(String percorso) throws java.io.IOException
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/(\\d{1,2})/(\\d+)/(\\d+)\\.png").matcher(percorso);
		if (!m.matches())
			return new Risposta(404, "text/plain", "Not Found");
		int z = Integer.parseInt(m.group(1));
		long x = Long.parseLong(m.group(2)), y = Long.parseLong(m.group(3)), n = 1L << Math.min(z, 30);
		if (z > 19 || x >= n || y >= n)
			return new Risposta(404, "text/plain", "Not Found");
		// latitudine e longitudine del centro del tassello danno la tinta
		double lon = (x + 0.5) / n * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 0.5) / n))));
		int fondo = (200 + (int) (lat / 90 * 40)) << 16 | (220 + (int) (lon / 180 * 30)) << 8 | 190;
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++)
			for (int j = 0; j < 256; j++)
				img.setRGB(i, j, i == 0 || j == 0 || i == 255 || j == 255 ? 0x808080
						: i % 64 == 0 || j % 64 == 0 ? 0xb0b0b0 : fondo);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return new Risposta(200, "image/png", png.toByteArray());
	}
}
