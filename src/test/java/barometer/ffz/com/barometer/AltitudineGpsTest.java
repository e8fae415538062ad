package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sostituti.ServerSostituto;

// Posizione e altitudine: un fix GPS salva la posizione, il worker orario scarica la quota del
// punto e Home toglie all'altezza sull'ellissoide l'ondulazione EGM96 di quel punto.
@RunWith(RobolectricTestRunner.class)
public class AltitudineGpsTest
{
    // punto di prova NGA dell'EGM96: N = -31.628 m
    private static final double LAT = 38.6281550, LON = -90.2208450, N = -31.628;

    @Test
    public void unFixSalvaPosizioneQuotaEAltitudineCorretta() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                .putString("Setting_AltitudineAuto", "OK").commit();

        Robolectric.buildActivity(MainPage.class).setup();
        // Home e il worker orario ascoltano il GPS; la griglia del geoide e' caricata
        assertTrue(Prova.attendi(() -> shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 2
                && Uty.egm96Value(LAT, LON) != 0, 20));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        // 142 m sul livello del mare = 110.372 m sull'ellissoide
        fix.setAltitude(142 + N);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);

        assertTrue(Prova.attendi(() -> Uty.altitudine == 142, 10));
        assertEquals(N, Uty.CorrezioneEGM96, 0.1);
        assertTrue(prefs.getString("UltimaPosizione", "").startsWith(LAT + "#" + LON + "#"));
        // quota della stazione sostituta di Saint Louis (142 m), dal worker
        assertTrue(Prova.attendi(() -> prefs.getFloat("AltitudineService", -100) == 142, 10));
        assertEquals(LAT + "#" + LON, prefs.getString("UltimaPosizioneService", ""));
    }
}
