package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static barometer.ffz.com.barometer.TutorialAggiornamentoTest.scorri;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Primo avvio: i passi del tutorial, il permesso di posizione, le unita', la fine; poi la guida dalle impostazioni.
@RunWith(RobolectricTestRunner.class)
public class TutorialTest
{
    @Test
    public void tutorialCompletoPoiGuidaDalleImpostazioni()
    {
        // selezione delle liste come sul dispositivo: l'evento arriva al layout e solo se cambia
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // l'utente nega le notifiche chieste da Home all'avvio
        rispondi(main, false);

        TextView titolo = main.findViewById(R.id.TWTitolo);
        assertEquals(main.getString(R.string.Step1), titolo.getText().toString());
        for (int i = 0; i < 5; i++) scorri(main, true);
        assertEquals(main.getString(R.string.Step6), titolo.getText().toString());
        // al passo dei permessi non si va avanti prima di aver visto la richiesta
        scorri(main, true);
        assertEquals(main.getString(R.string.Step6), titolo.getText().toString());

        main.findViewById(R.id.ButtConcediPermessi).performClick();
        // da Android 12 il sistema ignora la richiesta della sola posizione precisa: va chiesta con l'approssimata
        assertTrue(Arrays.asList(shadowOf(main).peekNextStartedActivityForResult().intent.getStringArrayExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        rispondi(main, true);
        assertEquals("OK", Home.CaricaImpostazioni("PermessiGPS_foreground"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        rispondi(main, true);
        Button concedi = main.findViewById(R.id.ButtConcediPermessi);
        assertEquals(View.GONE, concedi.getVisibility());

        scorri(main, true);
        scorri(main, true);
        // pagina delle unita' (dopo il 7 viene il 10, e indietro si torna al 7): si sceglie inHg e i piedi
        assertEquals(main.getString(R.string.Step4), titolo.getText().toString());
        scorri(main, false);
        assertEquals(main.getString(R.string.Step7), titolo.getText().toString());
        scorri(main, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LLImpostazione).getVisibility());
        ((Spinner) main.findViewById(R.id.SpinnerUnit)).setSelection(1);
        ((Spinner) main.findViewById(R.id.SpinnerUnitAltitudine)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("inHg", Home.CaricaImpostazioni("UnitaMisura"));
        assertEquals("England", Home.CaricaImpostazioni("Skin"));
        assertEquals("ft", Home.CaricaImpostazioni("UnitaMisuraAltitudine"));

        scorri(main, true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        assertEquals("OK", Home.CaricaImpostazioni("Tutorial"));
        assertFalse(main.getHome().isHidden());
        assertTrue(Home.isTutorialIsOk);

        // la guida dalle impostazioni riapre il tutorial e si chiude alla fine dei passi
        main.findViewById(R.id.ButtSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.TWGuida).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        titolo = main.findViewById(R.id.TWTitolo);
        assertEquals(main.getString(R.string.Step1), titolo.getText().toString());
        for (int i = 0; i < 7; i++) scorri(main, true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI"));
        assertEquals(1, Tutorial.passo);
    }

    // Risponde all'ultima richiesta di permessi come il dialogo di sistema, con la stessa via di ritorno
    static void rispondi(MainPage main, boolean concesso)
    {
        Intent richiesta = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] nomi = richiesta.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] esiti = new int[nomi.length];
        Arrays.fill(esiti, concesso ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent risposta = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomi)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, esiti);
        shadowOf(main).receiveResult(richiesta, Activity.RESULT_OK, risposta);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
