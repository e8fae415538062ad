package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import prinerel.sdk.PrineRelInterstitial;

// Annunci di apertura (AppOpenManager): dal sesto avvio, al ritorno in primo piano l'annuncio
// precaricato da Home si mostra, si chiude e se ne carica un altro; non per chi e' abbonato.
@RunWith(RobolectricTestRunner.class)
public class AnnunciAperturaTest
{
    @Test
    public void alRitornoInPrimoPianoAnnuncioDiAperturaTranneAgliAbbonati()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        // sul dispositivo lo fa il provider del manifest: ProcessLifecycleOwner segue le activity
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                .putFloat("ValEsecuzioni", 6).commit();
        ActivityController<MainPage> avvio = Robolectric.buildActivity(MainPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PrineRelInterstitial annuncio = Home.OPEN_ADS;
        assertTrue(annuncio.isLoaded());

        long prima = Home.ultimoInterstizialeMostratoMs;
        tornaInPrimoPiano(avvio);
        assertFalse(annuncio.isLoaded());
        assertTrue(Home.ultimoInterstizialeMostratoMs > prima);
        assertNotSame(annuncio, Home.OPEN_ADS);
        assertTrue(Home.OPEN_ADS.isLoaded());

        // abbonato: dal nuovo avvio nessun annuncio di apertura
        prefs.edit().putString("Abbonamento", "OK").commit();
        avvio.pause().stop().destroy();
        avvio = Robolectric.buildActivity(MainPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        prima = Home.ultimoInterstizialeMostratoMs;
        tornaInPrimoPiano(avvio);
        assertTrue(Home.OPEN_ADS.isLoaded());
        assertEquals(prima, Home.ultimoInterstizialeMostratoMs);
    }

    // l'app va in background (il processo si ferma dopo 700 ms) e torna in primo piano
    private static void tornaInPrimoPiano(ActivityController<MainPage> avvio)
    {
        avvio.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        avvio.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
