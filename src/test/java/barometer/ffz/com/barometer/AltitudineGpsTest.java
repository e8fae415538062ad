package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sostituti.ServerSostituto;

// Posizione e altitudine: un fix GPS salva la posizione, il worker orario scarica la quota del
// punto e Home toglie all'altezza sull'ellissoide l'ondulazione EGM96 di quel punto.
@RunWith(RobolectricTestRunner.class)
public class AltitudineGpsTest
{
    // punto di prova NGA dell'EGM96: N = -31.628 m
    private static final double LAT = 38.6281550, LON = -90.2208450, N = -31.628;

    // Il timer di Home e' un thread vero e con il contesto statico agirebbe nel test seguente
    @After
    public void fermaTimerDiHome()
    {
        if (Home.instance != null) Home.instance.FermaTimer();
    }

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

    // L'utente concede la posizione precisa nella richiesta di Home con il background e nega il background,
    // anche quando Home lo richiede da solo: il GPS di Home parte lo stesso
    @Test
    public void precisaConcessaBackgroundNegatoIlGpsAscolta()
    {
        MainPage main = avvia(false).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        rispondi(main);
        rispondi(main);
        assertEquals(1, ascoltatoriHome());
    }

    // Posizione negata all'avvio e concessa poi dalle impostazioni di sistema: la scelta di una citta'
    // aggiorna la posizione prima che setupGps sia ripartito
    @Test
    public void aggiornaPosizionePrimaDiSetupGpsAscolta()
    {
        MainPage main = avvia(false).get();
        rispondi(main);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Home.aggiornaPosizione = true;
        assertTrue(Prova.attendi(() -> !Home.aggiornaPosizione, 5));
        assertEquals(1, ascoltatoriHome());
    }

    // setupGps di nuovo (dal controllo del permesso nel timer) e vista di Home distrutta: un solo ascoltatore
    @Test
    public void setupGpsRipetutoERicreazioneUnSoloAscoltatore()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<MainPage> controller = avvia(true);
        assertTrue(Prova.attendi(() -> controller.get().getHome().timeCheckGpsPermission == -5, 10));
        assertEquals(1, ascoltatoriHome());
        controller.recreate();
        assertEquals(1, ascoltatoriHome());
    }

    // Home dopo il tutorial, GPS acceso e notifiche concesse; senza controlloTimer la richiesta del timer e' gia' passata
    private static ActivityController<MainPage> avvia(boolean controlloTimer)
    {
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class).create().start();
        if (!controlloTimer) controller.get().getHome().timeCheckGpsPermission = -5;
        return controller.postCreate(null).resume().visible();
    }

    private static long ascoltatoriHome()
    {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .filter(l -> l instanceof Home.MyLocationListener).count();
    }

    // Risponde alla prima richiesta di permessi aperta con lo stato che ogni permesso ha in quel momento
    private static void rispondi(MainPage main)
    {
        ShadowActivity.IntentForResult richiesta = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(richiesta);
        String[] nomi = richiesta.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] esiti = new int[nomi.length];
        for (int i = 0; i < nomi.length; i++) esiti[i] = main.checkSelfPermission(nomi[i]);
        shadowOf(main).receiveResult(richiesta.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomi)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, esiti));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
