package barometer.ffz.com.barometer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AllerteMeteo {

    public static final int ID_NOTIFICA = 1002;
    public static final String CANALE_NOTIFICHE = "allerte_meteo";
    private static final String TAG_WORKER = "allerte_meteo";
    private static final String TAG = "AllerteMeteo";
   
    // sorgenti di allerta: DPC (Italia meteorologica), MeteoAlarm (Europa),
    // NWS (USA). Si sceglie in base alla posizione.
    public static final int FONTE_DPC = 0;
    public static final int FONTE_METEOALARM = 1;
    public static final int FONTE_NWS = 2;
    // tipi di allerta
    public static final int TIPO_NESSUNA = 0;
    public static final int TIPO_PIOGGIA = 1;
    public static final int TIPO_TEMPORALE = 2;
    public static final int TIPO_GRANDINE = 3;
    // soglie di distanza (km) per i livelli di allerta
    public static final double KM_SOPRA = 3.0;
    public static final double KM_VICINO = 20.0;
    public static final double KM_PASSAGGIO = 10.0;
    // probabilita' di grandine oltre la quale la cella e' considerata grandine
    public static final double POH_GRANDINE = 0.5;
    // finestre temporali in minuti: dati radar accettati e orizzonte di arrivo
    public static final int MINUTI_MAX_INDIETRO_HRD = 30;
    public static final int MINUTI_ORIZZONTE = 60;
    // riquadro dell'Italia meteorologica: dentro, se non ci sono regioni
    // MeteoAlarm, si usa comunque il radar DPC
    private static final double LAT_MIN = 35.0;
    private static final double LAT_MAX = 48.0;
    private static final double LON_MIN = 6.0;
    private static final double LON_MAX = 19.5;
    // notifiche: intervallo minimo fra due avvisi di fila
    public static final long MIN_FRA_NOTIFICHE_MS = 3_600_000L;
    // durata di validita' di un esito salvato
    public static final long VALIDITA_ESITO_MS = 2_700_000L;

    // risultato di un controllo, con fonte del dato e testi per le fonti estere
    public static class Esito {
        public int tipo = TIPO_NESSUNA;
        public int livello = 0;
        public int distanzaKm = 0;
        public int minutiArrivo = 0;
        public int pohPercento = 0;
        public int pioggiaMmH = 0;
        public long tempoCampione = 0;   // ora del campione radar DPC
        public long tempoControllo = 0;  // ora (ms) del controllo
        public int fonte = FONTE_DPC;
        public String titolo = "";    // solo per le fonti estere
        public String dettaglio = ""; // testo gia' pronto per l'utente

        String serializza() {
            // '#' separates the fields, so it is replaced with '-' in the two free-text fields.
            // The numeric fields can never contain it.
            return tipo + "#" + livello + "#" + distanzaKm + "#" + minutiArrivo
                    + "#" + pohPercento + "#" + pioggiaMmH
                    + "#" + tempoCampione + "#" + tempoControllo
                    + "#" + fonte + "#" + titolo.replace('#', '-')
                    + "#" + dettaglio.replace('#', '-');
        }

        // i campi estesi (fonte/titolo/dettaglio) sono opzionali sul disco:
        // cosi' un esito salvato senza di essi viene comunque riletto
        static Esito deserializza(String s) {
            try {
                String[] t = s.split("#", -1);
                // Fewer than 8 fields, or any number that fails to parse, gives null. A damaged
                // record therefore reads as no saved result.
                if (t.length < 8) return null;
                Esito e = new Esito();
                e.tipo = Integer.parseInt(t[0]);
                e.livello = Integer.parseInt(t[1]);
                e.distanzaKm = Integer.parseInt(t[2]);
                e.minutiArrivo = Integer.parseInt(t[3]);
                e.pohPercento = Integer.parseInt(t[4]);
                e.pioggiaMmH = Integer.parseInt(t[5]);
                e.tempoCampione = Long.parseLong(t[6]);
                e.tempoControllo = Long.parseLong(t[7]);
                // The -1 limit keeps trailing empty fields, so an empty titolo or dettaglio still
                // gives 11 parts. Only a record saved without them keeps the defaults.
                if (t.length >= 11) {
                    e.fonte = Integer.parseInt(t[8]);
                    e.titolo = t[9];
                    e.dettaglio = t[10];
                }
                return e;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- stato

    public static boolean isAttivo(Context c) {
        // default attivo
        return !"NO".equals(prefs(c).getString(KEY_SETTING, ""));
    }

    public static void setAttivo(Context c, boolean attivo) {
        // The setting is committed synchronously before scheduling or cancelling. Turning off also
        // drops the saved result, the notification and the widget state.
        prefs(c).edit().putString(KEY_SETTING, attivo ? "OK" : "NO").commit();
        if (attivo) {
            pianificaWorker(c);
        } else {
            WorkManager.getInstance(c).cancelUniqueWork(TAG_WORKER);
            prefs(c).edit().remove(KEY_ESITO).commit();
            NotificationManagerCompat.from(c).cancel(ID_NOTIFICA);
            Widget.AggiornaTutti(c);
        }
    }

    public static void pianificaWorker(Context c) {
        Constraints vincoli = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is the shortest period WorkManager accepts. The work runs only while a
        // network is connected.
        PeriodicWorkRequest richiesta =
                new PeriodicWorkRequest.Builder(AllerteWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(vincoli)
                        .addTag(TAG_WORKER)
                        .build();
        // KEEP: se e' gia' programmato, chiamate ripetute non lo resettano
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                TAG_WORKER, ExistingPeriodicWorkPolicy.KEEP, richiesta);
    }

    // ultimo esito salvato, solo se il controllo e' ancora recente
    public static Esito esitoSalvato(Context c) {
        SharedPreferences p = prefs(c);
        String s = p.getString(KEY_ESITO, "");
        if (s.length() == 0) return null;
        Esito e = Esito.deserializza(s);
        if (e == null) return null;
        // VALIDITA_ESITO_MS is 2,700,000 ms, i.e. 45 minutes. An older check counts as no result.
        if (System.currentTimeMillis() - e.tempoControllo > VALIDITA_ESITO_MS) return null;
        return e;
    }

    // ------------------------------------------------------------- controllo

    // Esegue un controllo completo.
    // Ritorna l'esito, o null se attivo-e-non-calcolabile / disattivo.
    public static Esito controlla(Context c) {
        if (!isAttivo(c)) return null;
        Location pos = ultimaPosizione(c);
        if (pos == null) {
            Log.e(TAG, "nessuna posizione nota");
            return null;
        }
        if (!isReteDisponibile(c)) {
            // NON e' un esito "sereno": non aggiorniamo niente, la memoria
            // conserva cosi' l'ultima allerta vista
            Log.e(TAG, "rete non disponibile");
            return null;
        }
        double lat = pos.getLatitude();
        double lon = pos.getLongitude();
        List<AllerteEstero.Regione> regioni = AllerteEstero.regioniPer(c, lat, lon);
        StringBuilder sb = new StringBuilder();
        for (AllerteEstero.Regione r : regioni) sb.append(r.codici[0]).append(' ');
        Log.e(TAG, "regioni MeteoAlarm per " + lat + "," + lon + ": " + sb);
        // Italia sempre via DPC, anche nel riquadro italiano dove non ci sono
        // regioni MeteoAlarm
        boolean italia = false;
        for (AllerteEstero.Regione r : regioni)
            if ("IT".equals(r.paese)) { italia = true; break; }
        boolean entroItalia = lat >= LAT_MIN && lat <= LAT_MAX
                && lon >= LON_MIN && lon <= LON_MAX;
        // DPC is used when any region is Italian, or when the point is inside the Italian box and
        // has no MeteoAlarm region. A point inside the box with only a foreign region goes to
        // MeteoAlarm. A point outside the box with no region falls through to the NWS check.
        boolean usaPosizione = !italia && (!entroItalia || !regioni.isEmpty());
        Esito e;
        if (usaPosizione && !regioni.isEmpty()) {
            // estero: allerte MeteoAlarm delle regioni trovate
            e = AllerteEstero.meteoAlarm(c, regioni);
        } else if (usaPosizione
                && lat >= 18 && lat <= 72 && lon >= -180 && lon <= -60) {
            // Nord America: allerte NWS
            e = AllerteEstero.nws(c, lat, lon);
        } else if (usaPosizione) {
            // resto del mondo: nessuna fonte, si cancella l'esito salvato
            Log.e(TAG, "posizione senza copertura allerte");
            // This is the only null return that also clears the saved result. The no-network and
            // unreachable-source returns keep the last one.
            prefs(c).edit().remove(KEY_ESITO).commit();
            return null;
        } else {
            // This is a one-element array used as an out parameter for the radar sample time.
            long[] campione = new long[1];
            List<CellaTemporale> celle = DpcRadar.celleRecenti(MINUTI_MAX_INDIETRO_HRD, campione);
            // valuta never returns null, so this branch always yields a result. A null here can
            // only come from a foreign source.
            e = valuta(celle, lat, lon);
            e.fonte = FONTE_DPC;
            e.tempoCampione = campione[0];
        }
        if (e == null) {
            // fonte estera non raggiungibile: niente dato
            Log.e(TAG, "fonte non raggiungibile");
            return null;
        }
        // The timestamp is set just before saving, and the 45-minute validity check in
        // esitoSalvato counts from it. A result with no alert is saved too, so the widget shows
        // it, but it does not notify.
        e.tempoControllo = System.currentTimeMillis();
        prefs(c).edit().putString(KEY_ESITO, e.serializza()).commit();
        Widget.AggiornaTutti(c);
        Log.e(TAG, "esito: " + e.serializza());
        if (e.tipo != TIPO_NESSUNA) notificaSeServe(c, e);
        return e;
    }

    // rete attiva con accesso a Internet
    private static boolean isReteDisponibile(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager, or on an exception, the network is assumed to be
            // present and the check is attempted anyway.
            if (cm == null) return true;
            NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // in dubbio, si prova comunque
        }
    }

    // --------------------------------------------------------------- analisi

    // decide tipo+livello+distanza da una lista di celle temporalesche,
    // scegliendo la cella piu' seria fra quelle vicine o in arrivo
    static Esito valuta(List<CellaTemporale> celle, double lat, double lon) {
        Esito migliore = new Esito();
        // A null list, an empty list, or only distant cells leaves the default result, with
        // TIPO_NESSUNA and level 0.
        if (celle == null) return migliore;
        int miglioreScore = 0;
        for (CellaTemporale cella : celle) {
            double dKm = cella.distanzaKm(lat, lon);
            double[] av = cella.avvicinamento(lat, lon, MINUTI_ORIZZONTE);
            int livello;
            int distanzaKm;
            int minuti;
            if (dKm <= KM_SOPRA) {
                livello = 3;
                distanzaKm = (int) Math.round(dKm);
                minuti = 0;
            } else if (dKm <= KM_VICINO) {
                livello = 2;
                distanzaKm = (int) Math.round(dKm);
                minuti = 0;
            } else if (av[0] <= KM_PASSAGGIO && av[1] > 0) {
                livello = 1;
                distanzaKm = (int) Math.round(dKm);
                minuti = (int) av[1];
            } else {
                continue; // lontana e non in passaggio stretto
            }
            // Hail means poh of at least 0.5. A negative poh counts as a storm.
            int tipo = cella.poh >= POH_GRANDINE ? TIPO_GRANDINE
                    : TIPO_TEMPORALE;
            // tra piu' celle sceglie la piu' seria: grado di allerta, con un
            // piccolo bonus alla grandine a parita'
            int score = livello * 10 + (tipo == TIPO_GRANDINE ? 5 : 0);
            if (score <= miglioreScore) continue;
            miglioreScore = score;
            Esito e = new Esito();
            e.tipo = tipo;
            e.livello = livello;
            e.distanzaKm = distanzaKm;
            e.minutiArrivo = minuti;
            // Negative poh or sri are shown as 0. For example, poh 0.62 becomes 62 percent.
            e.pohPercento = cella.poh < 0 ? 0 : (int) Math.round(cella.poh * 100.0);
            e.pioggiaMmH = cella.sri < 0 ? 0 : (int) Math.round(cella.sri);
            migliore = e;
        }
        return migliore;
    }

    // --------------------------------------------------------------- testi

    // nome della fonte del dato
    public static String fonte(Context c, Esito e) {
        if (e.fonte == FONTE_METEOALARM) return c.getString(R.string.Allerta_Fonte_MeteoAlarm);
        if (e.fonte == FONTE_NWS) return c.getString(R.string.Allerta_Fonte_NWS);
        return c.getString(R.string.Allerta_Fonte);
    }

    public static String etichettaLivello(Context c, int livello) {
        if (livello >= 3) return c.getString(R.string.Allerta_Livello_3);
        if (livello == 2) return c.getString(R.string.Allerta_Livello_2);
        return c.getString(R.string.Allerta_Livello_1);
    }

    public static String titolo(Context c, Esito e) {
        // Foreign sources use their own title when it is not empty. Otherwise a generic title is
        // chosen by type.
        if (e.fonte != FONTE_DPC && e.titolo.length() > 0) return e.titolo;
        return e.tipo == TIPO_GRANDINE
                ? c.getString(R.string.Allerta_Grandine_titolo)
                : c.getString(R.string.Allerta_Temporale_titolo);
    }

    public static String dettaglio(Context c, Esito e) {
        // Foreign sources store ready-made text, which is returned unchanged.
        if (e.fonte != FONTE_DPC) return e.dettaglio;
        StringBuilder s = new StringBuilder();
        if (e.livello == 3) {
            s.append(c.getString(R.string.Allerta_SuDiTe));
        } else if (e.livello == 2) {
            s.append(c.getString(R.string.Allerta_Vicino, e.distanzaKm));
        } else {
            s.append(c.getString(R.string.Allerta_Vicino, e.distanzaKm))
                    .append(", ").append(c.getString(R.string.Allerta_InArrivo, e.minutiArrivo));
        }
        if (e.pioggiaMmH > 0) {
            s.append(" · ").append(c.getString(R.string.Allerta_Pioggia, e.pioggiaMmH));
        }
        if (e.tipo == TIPO_GRANDINE) {
            s.append(" · ").append(c.getString(R.string.Allerta_Grandine, e.pohPercento));
        }
        return s.toString();
    }

    public static int icona(Esito e) {
        return e.tipo == TIPO_GRANDINE
                ? R.drawable.ic_allerta_grandine
                : R.drawable.ic_allerta_temporale;
    }

    // sito ufficiale della fonte (protezionecivile / meteoalarm / nws)
    public static String urlFonte(Esito e) {
        if (e.fonte == FONTE_METEOALARM) return "https://meteoalarm.org/";
        if (e.fonte == FONTE_NWS) return "https://www.weather.gov/";
        return "https://radar.protezionecivile.it/";
    }

    // -------------------------------------------------------- notifica

    private static void notificaSeServe(Context c, Esito e) {
        SharedPreferences p = prefs(c);
        String prec = p.getString(KEY_ULTIMA_NOTIFICA, "");
        long ora = System.currentTimeMillis();
        if (prec.length() > 0) {
            try {
                String[] t = prec.split("#");
                int pTipo = Integer.parseInt(t[0]);
                int pLivello = Integer.parseInt(t[1]);
                long pOra = Long.parseLong(t[2]);
                // aggiornare si' se arriva uno scalino piu' serio,
                // altrimenti al piu' una volta all'ora
                boolean piuSerio = e.tipo > pTipo || e.livello > pLivello;
                // MIN_FRA_NOTIFICHE_MS is one hour. A higher tipo or a higher livello notifies at
                // once. Otherwise, a level 1 storm 20 minutes after the last notice is suppressed.
                if (!piuSerio && ora - pOra < MIN_FRA_NOTIFICHE_MS) return;
            } catch (Exception ignored) { }
        }
        // su Android 13+ senza permesso non si notifica (lo decide l'utente)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // The channel is created before every notice. Creating an existing channel again keeps the
        // user's importance setting.
        creaCanaleNotifiche(c);
        Intent apri = new Intent(c, MainPage.class);
        apri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. CLEAR_TASK opens MainPage
        // in a fresh task.
        PendingIntent pi = PendingIntent.getActivity(c, 2, apri,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // testo ampio + fonte nella stessa notifica (big text)
        String dettaglioNotifica = dettaglio(c, e) + "\n" + fonte(c, e);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANALE_NOTIFICHE)
                .setSmallIcon(icona(e))
                .setContentTitle(titolo(c, e))
                .setContentText(dettaglio(c, e))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(dettaglioNotifica))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(c).notify(ID_NOTIFICA, b.build());
            // The record is written only after notify succeeds, so a SecurityException does not
            // start the one-hour gap. An unreadable record is ignored and the notice goes out.
            p.edit().putString(KEY_ULTIMA_NOTIFICA,
                    e.tipo + "#" + e.livello + "#" + ora).commit();
        } catch (SecurityException ex) {
            Log.e(TAG, "notifica: " + ex);
        }
    }

    public static void creaCanaleNotifiche(Context c) {
        // Notification channels exist only from Android 8.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CANALE_NOTIFICHE,
                    c.getString(R.string.Allerta_Canale),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.Allerta_Canale_desc));
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    // ------------------------------------------------------------- privati

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    // ultima posizione valida salvata, scartando i valori segnaposto
    public static Location ultimaPosizione(Context c) {
        SharedPreferences p = prefs(c);
        Location loc = Uty.getUltimaLocationValida(
                p.getString("UltimaPosizioneService", ""),
                p.getString("UltimaPosizione", ""),
                p.getString("UltimaPosizioneGeoCode", ""));
        if (loc == null) return null;
        // The pairs (-1,-1) and (0,0) are treated as placeholders, not real positions.
        if (loc.getLatitude() == -1 && loc.getLongitude() == -1) return null;
        if (loc.getLatitude() == 0 && loc.getLongitude() == 0) return null;
        return loc;
    }

    public static final String KEY_SETTING = "Setting_Allerte";
    private static final String KEY_ESITO = "AllertaEsito";
    private static final String KEY_ULTIMA_NOTIFICA = "AllertaUltimaNotifica";
}
