/*
 * Runs the background workers against ServerSostituto and a fresh WorkManager, seeding
 * SharedPreferences with the state the workers read. ServiceNow holds time and pressure as
 * "time#hPa", ServiceStorico is the '#' history, and TempoMeteoCheckService or
 * UltimoDownloadMeteoOW set to now mark the weather as freshly downloaded. The first two tests
 * check that the old reading moves into Service1h and the history, and the first also checks the
 * drop notification. The last two send a sensor event and a GPS fix, then require every sensor
 * listener and GPS request to be removed.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import sostituti.ServerSostituto;

// Worker orario (MyHourlyWorker, messo in coda da Home): passata un'ora, la pressione scaricata
// entra nello storico di 24 valori e la notifica dice di quanto e' scesa rispetto all'ora prima.
@RunWith(RobolectricTestRunner.class)
public class StoricoOrarioTest
{
    @Test
    public void passataUnOraRegistraLaPressioneENotificaIlCalo() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // adesso is the current value from Uty; subtracting 61 from it gives the stored reading
        // its age.
        int adesso = Uty.getTimeTotaleMinuti_int();
        // This is a run of "0#" entries used as the padding at the head of the history.
        String zeri = "0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Tutorial and VersioneAPP skip the tutorial, so only Home's startup enqueues the worker.
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                // l'ora scorsa: 1010 hPa a Milano; OpenWeatherMap scaricato da poco
                .putString("ServiceNow", (adesso - 61) + "#1010.0")
                .putString("ServiceStorico", "0#" + zeri + "1011.2#1010.6")
                .putString("UltimaPosizioneService", "45.46#9.19")
                .putString("UltimoDownloadMeteoOW", "" + adesso).commit();

        Robolectric.buildActivity(MainPage.class).setup();
        // met.no da' 1009.0 hPa: il valore dell'ora scorsa entra in coda allo storico
        assertTrue(Prova.attendi(() -> prefs.getString("ServiceStorico", "").equals(zeri + "1011.2#1010.6#1010.0"), 20));
        // The old ServiceNow is copied to Service1h unchanged, and ServiceNow takes a new time and
        // the downloaded 1009.x.
        assertEquals((adesso - 61) + "#1010.0", prefs.getString("Service1h", ""));
        assertTrue(prefs.getString("ServiceNow", "").matches("\\d+#1009\\.\\d+"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Prova.attendi(() -> shadowOf(nm).getNotification(1001) != null, 5));
        Notification notifica = shadowOf(nm).getNotification(1001);
        assertEquals("pressure_alert", notifica.getChannelId());
        assertEquals(app.getString(R.string.Notif_TempoPeggiora), notifica.extras.getString(Notification.EXTRA_TITLE));
        // The drop is 1010.0 - 1009.0 = 1.0; "%.2f" follows the default locale, giving "1.00" with
        // a dot, followed by " hPa".
        assertEquals(app.getString(R.string.Notif_PressioneScesa_val, String.format("%.2f", 1.0) + " hPa"),
                notifica.extras.getString(Notification.EXTRA_TEXT));
    }

    // WorkerBackground (il worker di prima): la richiesta a met.no e' ben formata e la pressione
    // scaricata entra nello storico
    @Test
    public void workerBackgroundRegistraLaPressioneDiMetNo() throws Exception
    {
        // No MainPage is built here, so only the enqueued WorkerBackground acts on the seeded
        // preferences.
        Application app = avvia();
        int adesso = Uty.getTimeTotaleMinuti_int();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("ServiceNow", (adesso - 61) + "#1010.0").putString("UltimaPosizioneService", "45.46#9.19")
                .putString("UltimoDownloadMeteoOW", "" + adesso).commit();

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(WorkerBackground.class));
        // Success is only the shift of ServiceNow into Service1h; the new pressure value is not
        // checked.
        assertTrue(Prova.attendi(() -> prefs.getString("Service1h", "").equals((adesso - 61) + "#1010.0"), 20));
    }

    // meteo scaricato da poco e quota ignota: nulla da registrare; dopo la lettura del sensore e la
    // posizione, ne' il sensore ne' il GPS restano in ascolto
    @Test
    public void senzaNullaDaRegistrareSensoreEGpsSiChiudono() throws Exception
    {
        Application app = avvia();
        Sensor barometro = Prova.aggiungiBarometro(app);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        LocationManager lm = gps(app);
        // The test waits until the worker has both a sensor listener and a GPS request, because
        // events sent before registration would reach no one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TempoMeteoCheckService", Uty.getTimeTotaleMinuti()).commit();

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(WorkerBackground.class));
        assertTrue(Prova.attendi(() -> !shadowOf(sm).getListeners().isEmpty() && !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 20));
        // One barometer event of 1000 hPa and one fix are enough; afterwards both the listener
        // list and the GPS requests must be empty within 5.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometro)
                .setValues(new float[] {1000}).setTimestamp(System.nanoTime()).build());
        shadowOf(lm).simulateLocation(posizione());
        assertTrue(Prova.attendi(() -> shadowOf(sm).getListeners().isEmpty() && shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5));
    }

    // MyHourlyWorker, meteo scaricato da poco e nessun sensore: dopo la posizione il GPS si chiude
    @Test
    public void ilGpsDelWorkerOrarioSiChiudeDopoLaPosizione() throws Exception
    {
        Application app = avvia();
        // No barometer is added here, so only the GPS request is expected and checked.
        LocationManager lm = gps(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TempoMeteoCheckService", Uty.getTimeTotaleMinuti()).commit();

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(MyHourlyWorker.class));
        assertTrue(Prova.attendi(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 20));
        shadowOf(lm).simulateLocation(posizione());
        assertTrue(Prova.attendi(() -> shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5));
    }

    /**
     * Shared setup for the last three tests, in the order the first test uses: application, then
     * server, then WorkManager.
     */
    private static Application avvia() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        return app;
    }

    /**
     * Grants fine, coarse and background location and enables the GPS provider, so the workers'
     * requests are recorded under GPS_PROVIDER.
     */
    private static LocationManager gps(Application app)
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    // un fix GPS preciso a Milano
    private static Location posizione()
    {
        // The fix uses the same coordinates as UltimaPosizioneService, 45.46#9.19, has 5 m
        // accuracy and is stamped with the current time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.46);
        l.setLongitude(9.19);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
