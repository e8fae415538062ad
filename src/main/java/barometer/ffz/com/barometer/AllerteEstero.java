/*
 * Finds the most serious active thunderstorm or rain warning for a position and returns it as an
 * AllerteMeteo.Esito, using either the MeteoAlarm country ATOM feeds or the NWS alerts service.
 * For Europe, regioniPer tests the point against region polygons that caricaRegioni loads once
 * from a gzipped raw resource and caches; meteoAlarm takes such a region list and matches feed
 * entries to it by geocode. For the US, nws queries the alerts service with the coordinates and
 * reads GeoJSON features. Both rank candidates by livello*10+tipo and share scarica for HTTP and
 * parseIso and oraLocale for times. They return null when the download or parse fails, and an
 * Esito holding only its source when nothing applies.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Allerte meteo per l'estero:
 *
 *  - MeteoAlarm (Europa): feed ATOM per paese; la regione si trova offline dai poligoni
 *    della risorsa raw emma_regioni. Si propone l'avviso temporale/pioggia di categoria
 *    più alta (livello giallo/arancio/rosso).
 *  - NWS (USA): api.weather.gov/alerts/active?point=lat,lon → eventi attivi al punto,
 *    con severità.
 */
public class AllerteEstero {

    private static final String TAG = "AllerteEstero";
    /**
     * Applied separately to connecting and to each read, so it does not cap the total download
     * time.
     */
    private static final int TIMEOUT_MS = 15000;
    // Avviso "in arrivo": inizio entro le prossime 12 ore.
    private static final long ORIZZONTE_MS = 12L * 60 * 60 * 1000;

    // Nome del feed ATOM MeteoAlarm per paese (codice ISO2 → nome feed).
    private static final java.util.Map<String, String> FEED_PAESE = new java.util.HashMap<>();
    static {
        // Keys are compared with the paese field of the first region passed to meteoAlarm; a
        // country missing here gives an Esito with only its source set.
        FEED_PAESE.put("AT", "austria");
        FEED_PAESE.put("BE", "belgium");
        FEED_PAESE.put("BA", "bosnia-herzegovina");
        FEED_PAESE.put("BG", "bulgaria");
        FEED_PAESE.put("HR", "croatia");
        FEED_PAESE.put("CY", "cyprus");
        FEED_PAESE.put("CZ", "czechia");
        FEED_PAESE.put("DK", "denmark");
        FEED_PAESE.put("EE", "estonia");
        FEED_PAESE.put("FI", "finland");
        FEED_PAESE.put("FR", "france");
        FEED_PAESE.put("DE", "germany");
        FEED_PAESE.put("GR", "greece");
        FEED_PAESE.put("HU", "hungary");
        FEED_PAESE.put("IS", "iceland");
        FEED_PAESE.put("IE", "ireland");
        FEED_PAESE.put("IL", "israel");
        FEED_PAESE.put("IT", "italy");
        FEED_PAESE.put("LV", "latvia");
        FEED_PAESE.put("LT", "lithuania");
        FEED_PAESE.put("LU", "luxembourg");
        FEED_PAESE.put("MT", "malta");
        FEED_PAESE.put("MD", "moldova");
        FEED_PAESE.put("ME", "montenegro");
        FEED_PAESE.put("NL", "netherlands");
        FEED_PAESE.put("MK", "republic-of-north-macedonia");
        FEED_PAESE.put("NO", "norway");
        FEED_PAESE.put("PL", "poland");
        FEED_PAESE.put("PT", "portugal");
        FEED_PAESE.put("RO", "romania");
        FEED_PAESE.put("RS", "serbia");
        FEED_PAESE.put("SK", "slovakia");
        FEED_PAESE.put("SI", "slovenia");
        FEED_PAESE.put("ES", "spain");
        FEED_PAESE.put("SE", "sweden");
        FEED_PAESE.put("CH", "switzerland");
        FEED_PAESE.put("UA", "ukraine");
        FEED_PAESE.put("GB", "united-kingdom");
    }

    /**
     * Regione offline: codici EMMA, paese, nome e poligoni (anelli di coppie lon,lat)
     * con il rettangolo che li contiene.
     */
    public static class Regione {
        /**
         * Split from the first field on commas and compared exactly, with no trimming, to the
         * geocode of each feed entry.
         */
        public String[] codici;
        public String paese, nome;
        /**
         * Each ring is an array of [lon, lat] points and is tested on its own, so a point inside
         * any ring makes the region match.
         */
        List<double[][]> anelli = new ArrayList<>();
        /**
         * Start values lie outside any real coordinate range, so the first point sets both bounds
         * of each axis; a region with no points keeps min above max and the box test rejects every
         * point.
         */
        double lonMin = 999, lonMax = -999, latMin = 999, latMax = -999;

        /**
         * A cheap bounding-box rejection runs first, then the even-odd crossing test runs on each
         * ring.
         */
        boolean contiene(double lat, double lon) {
            if (lat < latMin || lat > latMax || lon < lonMin || lon > lonMax) return false;
            for (double[][] a : anelli) {
                boolean dentro = false;
                // j trails i and starts at the last vertex, so the closing edge is tested too.
                // Example: for the square (0,0),(1,0),(1,1),(0,1) and lat 0.5, lon 0.5, only the
                // edge at x=1 crosses east of the point, giving one toggle, so the point is
                // inside.
                for (int i = 0, j = a.length - 1; i < a.length; j = i++) {
                    double xi = a[i][0], yi = a[i][1], xj = a[j][0], yj = a[j][1];
                    // The straddle test also ensures yi differs from yj, so the division never
                    // divides by zero.
                    if (((yi > lat) != (yj > lat)) &&
                            (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)) dentro = !dentro;
                }
                if (dentro) return true;
            }
            return false;
        }

        /** Vero se il geocode è esattamente uno dei codici della regione. */
        boolean haCodice(String geocode) {
            for (String c : codici) if (c.equals(geocode)) return true;
            return false;
        }
    }

    /**
     * Shared cache, set only once by caricaRegioni and then reused by every later call.
     */
    private static List<Regione> regioni;

    /**
     * Synchronized so that concurrent first calls parse the resource once and all see the same
     * list.
     */
    private static synchronized List<Regione> caricaRegioni(Context ctx) {
        // Returned even when an earlier load failed and left it empty or partial, so a failed load
        // is not retried.
        if (regioni != null) return regioni;
        List<Regione> out = new ArrayList<>();
        // The reader is closed by the try, also when a bad line ends the load.
        try (java.util.zip.GZIPInputStream gz = new java.util.zip.GZIPInputStream(
                    ctx.getResources().openRawResource(R.raw.emma_regioni));
             java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(gz, "UTF-8"), 65536)) {
            String riga;
            while ((riga = r.readLine()) != null) {
                // Each line holds codes|country|name|rings. The limit -1 keeps empty trailing
                // fields, lines with fewer than four fields are skipped, and any extra fields are
                // ignored.
                String[] p = riga.split("\\|", -1);
                if (p.length < 4) continue;
                Regione reg = new Regione();
                reg.codici = p[0].split(",");
                reg.paese = p[1];
                reg.nome = p[2];
                // Rings are separated by ';' and points by single spaces, each written as
                // "lon,lat". A point without a comma makes substring throw, which ends the whole
                // load.
                for (String anello : p[3].split(";")) {
                    String[] coppie = anello.trim().split(" ");
                    double[][] pts = new double[coppie.length][2];
                    for (int i = 0; i < coppie.length; i++) {
                        int virgola = coppie[i].indexOf(',');
                        double x = Double.parseDouble(coppie[i].substring(0, virgola));
                        double y = Double.parseDouble(coppie[i].substring(virgola + 1));
                        pts[i][0] = x;
                        pts[i][1] = y;
                        if (x < reg.lonMin) reg.lonMin = x;
                        if (x > reg.lonMax) reg.lonMax = x;
                        if (y < reg.latMin) reg.latMin = y;
                        if (y > reg.latMax) reg.latMax = y;
                    }
                    reg.anelli.add(pts);
                }
                out.add(reg);
            }
        } catch (Exception ex) {
            // The regions parsed before the failing line stay in out and are cached below.
            Log.e(TAG, "caricaRegioni: " + ex);
        }
        regioni = out;
        return out;
    }

    /** Le regioni (se ne esistono) che contengono coord (lat, lon). */
    public static List<Regione> regioniPer(Context ctx, double lat, double lon) {
        // Builds a new list on each call; it may hold several regions when their polygons overlap,
        // and it is empty if none contains the point.
        List<Regione> out = new ArrayList<>();
        for (Regione r : caricaRegioni(ctx)) if (r.contiene(lat, lon)) out.add(r);
        return out;
    }

    /** Un avviso EMMA grezzo (una <entry> del feed). */
    private static class Avviso {
        /**
         * Empty defaults let haCodice and toLowerCase run on entries that lack these elements. An
         * onset of 0 always passes the 12-hour check, and an expires of 0 counts as no expiry.
         */
        String geocode = "", areaDesc = "", event = "", severity = "";
        long onset = 0, expires = 0;
    }

    /**
     * MeteoAlarm: scarica il feed ATOM del paese della prima regione data, lo analizza e
     * tiene gli avvisi di temporale/pioggia non scaduti e che iniziano entro 12 ore su una
     * delle regioni; propone quello di categoria più alta (livello, poi tipo). Ritorna null
     * su errore di rete o di parse.
     */
    public static AllerteMeteo.Esito meteoAlarm(Context ctx, List<Regione> regs) {
        AllerteMeteo.Esito e = new AllerteMeteo.Esito();
        e.fonte = AllerteMeteo.FONTE_METEOALARM;
        // An empty region list is not a failure, so it gives an Esito with only its source rather
        // than null.
        if (regs.isEmpty()) return e;
        // Only the first region's country picks the feed; the other regions are matched against
        // that same feed.
        String paese = regs.get(0).paese;
        String emma = FEED_PAESE.get(paese);
        if (emma == null) return e;

        byte[] raw = scarica("https://feeds.meteoalarm.org/feeds/meteoalarm-legacy-atom-"
                + emma, false);
        if (raw == null) return null;

        // Parse ATOM: per ogni <entry> codice zona (<geocode><value>), area, evento,
        // severità, inizio e scadenza.
        List<Avviso> avvisi = new ArrayList<>();
        try {
            org.xmlpull.v1.XmlPullParser p = android.util.Xml.newPullParser();
            p.setInput(new java.io.StringReader(new String(raw, "UTF-8")));
            // Pull loop: elements before the first entry are ignored because cur is still null.
            int ev = p.getEventType();
            Avviso cur = null;
            // Only a value inside a geocode is read as the zone code; if an entry has several
            // geocodes, the last one read overwrites the others.
            boolean inGeo = false;
            while (ev != XmlPullParser.END_DOCUMENT) {
                String n = p.getName();
                if (ev == XmlPullParser.START_TAG) {
                    if ("entry".equals(n)) cur = new Avviso();
                    else if (cur != null) {
                        if ("geocode".equals(n)) inGeo = true;
                        else if (inGeo && "value".equals(n)) cur.geocode = p.nextText();
                        else if ("areaDesc".equals(n)) cur.areaDesc = p.nextText();
                        else if ("event".equals(n)) cur.event = p.nextText();
                        else if ("severity".equals(n)) cur.severity = p.nextText();
                        else if ("onset".equals(n)) cur.onset = parseIso(p.nextText());
                        else if ("expires".equals(n)) cur.expires = parseIso(p.nextText());
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    // An entry is kept only once its closing tag is reached.
                    if ("geocode".equals(n)) inGeo = false;
                    else if ("entry".equals(n) && cur != null) { avvisi.add(cur); cur = null; }
                }
                ev = p.next();
            }
        } catch (Exception ex) { Log.e(TAG, "parse MeteoAlarm: " + ex); return null; }

        long adesso = System.currentTimeMillis();
        // Ogni avviso si valuta sulla prima regione che ne possiede il codice.
        int perc = 0;    // livello*10 + tipo
        for (Avviso a : avvisi) {
            for (Regione r : regs) {
                if (!r.haCodice(a.geocode)) continue;
                // Every break in this inner loop stops the region scan for this warning, so the
                // warning is dropped when it fails a check.
                if (a.expires > 0 && a.expires < adesso) break;
                if (a.onset > adesso + ORIZZONTE_MS) break;
                String evL = a.event.toLowerCase(Locale.ROOT);
                int tipo;
                // Thunder is checked first, so an event naming both thunderstorm and rain counts
                // as tipo 2.
                if (evL.contains("thunder")) tipo = 2;
                else if (evL.contains("rain") || evL.contains("flood")) tipo = 1;
                else break;                 // altri fenomeni: fuori scopo
                // Livello dalla severity o dal colore nel nome dell'evento; senza livello
                // l'avviso non viene proposto.
                int livello;
                String sevL = a.severity.toLowerCase(Locale.ROOT);
                // Severity is tried first and the event's leading colour second; for example,
                // "Orange thunderstorm warning" with an unrecognised severity gets livello 2.
                if (sevL.startsWith("extreme") || evL.startsWith("red")) livello = 3;
                else if (sevL.startsWith("severe") || evL.startsWith("orange")
                        || evL.startsWith("amber")) livello = 2;
                else if (sevL.startsWith("moderate") || evL.startsWith("yellow")) livello = 1;
                else break;
                // tipo is at most 2, so the level always dominates: an orange rain warning scores
                // 21 and beats a yellow thunderstorm at 12.
                int perc2 = livello * 10 + tipo;
                // A tie keeps the earlier entry.
                if (perc2 <= perc) break;
                e.tipo = tipo; e.livello = livello; e.tempoCampione = a.onset;
                e.titolo = ctx.getString(tipo == 2 ? R.string.Allerta_Avviso_Temporale
                        : R.string.Allerta_Avviso_Pioggia);
                e.dettaglio = AllerteMeteo.etichettaLivello(ctx, livello)
                        + " · " + a.areaDesc + (a.expires > 0
                        ? " · " + ctx.getString(R.string.Allerta_Fino, oraLocale(a.expires)) : "");
                perc = perc2;
                break;
            }
        }
        return e;
    }

    /**
     * NWS (USA): eventi meteo attivi al punto.
     *
     * @return Esito NWS; null su errore rete/parse (come meteoAlarm).
     */
    public static AllerteMeteo.Esito nws(Context ctx, double lat, double lon) {
        AllerteMeteo.Esito e = new AllerteMeteo.Esito();
        e.fonte = AllerteMeteo.FONTE_NWS;
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale, with four
        // decimals for each coordinate.
        byte[] raw = scarica(String.format(Locale.ROOT,
                "https://api.weather.gov/alerts/active?point=%.4f,%.4f", lat, lon), true);
        if (raw == null) return null;

        long adesso = System.currentTimeMillis();
        try {
            JSONArray feats = new JSONObject(new String(raw, "UTF-8"))
                    .optJSONArray("features");
            // A reply without features gives an Esito with only its source set, not null.
            if (feats == null) return e;
            // Tiene l'avviso temporale/pioggia di categoria maggiore.
            int perc = 0;    // livello*10 + tipo
            for (int i = 0; i < feats.length(); i++) {
                JSONObject props = feats.getJSONObject(i).optJSONObject("properties");
                if (props == null) continue;
                String event = props.optString("event", "");
                String evL = event.toLowerCase(Locale.ROOT);
                int tipo;
                // Tornado events are ranked with thunderstorms as tipo 2.
                if (evL.contains("thunderstorm") || evL.contains("tornado")) tipo = 2;
                else if (evL.contains("flood") || evL.contains("rain")) tipo = 1;
                else continue;
                long expires = parseIso(props.optString("expires", ""));
                long ends = parseIso(props.optString("ends", ""));
                // When present, ends replaces expires both for the staleness check and for the
                // "until" time shown.
                if (ends > 0) expires = ends;
                if (expires > 0 && expires < adesso) continue;
                String severity = props.optString("severity", "");
                int livello;
                // Severity is compared case-sensitively. A warning gets 2, or 3 if Extreme; a
                // watch gets 1; any other event gets 2 if Severe or Extreme and 1 otherwise.
                if (evL.contains("warning")) livello = "Extreme".equals(severity) ? 3 : 2;
                else if (evL.contains("watch")) livello = 1;
                else livello = ("Severe".equals(severity) || "Extreme".equals(severity))
                        ? 2 : 1;
                // A tornado warning always gets the top level, whatever its severity.
                if (evL.contains("tornado") && evL.contains("warning")) livello = 3;
                int perc2 = livello * 10 + tipo;
                // Strictly greater, so among equal scores the first feature in the array wins.
                if (perc2 > perc) {
                    perc = perc2;
                    e.tipo = tipo; e.livello = livello;
                    e.tempoCampione = parseIso(props.optString("onset", ""));
                    e.titolo = event;
                    String area = props.optString("areaDesc", "");
                    // Caps the area text at 60 characters: 57 of the original plus "...".
                    if (area.length() > 60) area = area.substring(0, 57) + "...";
                    e.dettaglio = AllerteMeteo.etichettaLivello(ctx, livello)
                            + " · " + area + (expires > 0
                            ? " · " + ctx.getString(R.string.Allerta_Fino, oraLocale(expires)) : "");
                }
            }
        } catch (Exception ex) { Log.e(TAG, "parse NWS: " + ex); return null; }
        return e;
    }

    /** Ora locale compatta "Gio 15:00" per il dettaglio delle allerte estere. */
    static String oraLocale(long tsMs) {
        // Uses the device's default locale for the day name and its default time zone for the
        // hour.
        return new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(tsMs));
    }

    /**
     * ISO-8601 (date-time MeteoAlarm/NWS) → epoch ms. 0 se non parsabile, con o senza
     * frazione di secondo.
     */
    static long parseIso(String s) {
        // 19 is the length of the yyyy-MM-ddTHH:mm:ss part, so shorter strings cannot hold a full
        // timestamp.
        if (s == null || s.length() < 19) return 0;
        try {
            String iso = s.trim();
            // Z → +00:00; frazione di secondo rimossa.
            if (iso.endsWith("Z")) iso = iso.substring(0, iso.length() - 1) + "+00:00";
            // The search starts at index 19, so only a dot after the seconds is found; it and the
            // digits after it are removed, turning ":30.123+00:00" into ":30+00:00".
            int dot = iso.indexOf('.', 19);
            if (dot > 0) {
                int x = dot;
                while (x < iso.length() && (Character.isDigit(iso.charAt(x)) || iso.charAt(x) == '.'))
                    x++;
                iso = iso.substring(0, dot) + iso.substring(x);
            }
            // XXX accepts a "+00:00"-style offset, which is why a trailing Z was rewritten above;
            // a string with no offset fails to parse and yields 0.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
            return f.parse(iso).getTime();
        } catch (Exception ex) { return 0; }
    }

    /** GET su URL; null su risposta diversa da 200 o su qualunque errore (logcat). */
    private static byte[] scarica(String url, boolean geojson) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS); c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "Barometer-Android (info@meteo-app.example)");
            // Only nws passes true here, asking for GeoJSON.
            if (geojson) c.setRequestProperty("Accept", "application/geo+json");
            // Any status other than 200, redirects included, gives null without reading the body.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            in.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            Log.e(TAG, "scarica " + url + ": " + ex);
            return null;
        } finally {
            // Runs on success, on a non-200 status and on an exception alike.
            if (c != null) c.disconnect();
        }
    }
}
