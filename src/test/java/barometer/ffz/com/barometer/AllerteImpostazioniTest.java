/*
 * Starts MainPage with alerts prepared for a Naples position and waits until the alert box is
 * visible and the alert notification is posted. It then turns alerts off with the settings switch.
 * The test checks that the unique work "allerte_meteo" is cancelled and that the notification and
 * the saved result are gone. It also checks that the box is hidden once the settings screen is
 * closed. Prova.attendi polls each condition up to a limit, which gives the background check time
 * to finish.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Impostazioni: spegnere le allerte ferma il worker, nasconde il riquadro e toglie la notifica.
@RunWith(RobolectricTestRunner.class)
public class AllerteImpostazioniTest
{
    @Test
    public void spegnereLeAllerteFermaWorkerRiquadroENotifica() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        ProvaAllerte.prepara(app);
        Home.SalvaImpostazioni("Tutorial", "OK");
        Home.SalvaImpostazioni("VersioneAPP", BuildConfig.VERSION_NAME);
        // The same Naples point that AllerteItaliaTest uses for a red hail alert, so the box is
        // shown on start.
        ProvaAllerte.posizione("40.86", "14.25");

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        View riquadro = main.findViewById(R.id.LLAllerta);
        // The check finishes in the background after setup, so visibility is polled instead of
        // asserted at once.
        assertTrue(Prova.attendi(() -> riquadro.getVisibility() == View.VISIBLE, 20));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(AllerteMeteo.ID_NOTIFICA));

        main.findViewById(R.id.ButtSettings).performClick();
        // The settings fragment is added asynchronously, and the SWAllerte switch can only be
        // clicked once it is found by its tag.
        assertTrue(Prova.attendi(() -> main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI") != null, 10));
        main.findViewById(R.id.SWAllerte).performClick();

        // get(0) relies on the work having been enqueued on start; otherwise the list for the
        // unique name is empty.
        WorkInfo lavoro = WorkManager.getInstance(app).getWorkInfosForUniqueWork("allerte_meteo").get().get(0);
        assertEquals(WorkInfo.State.CANCELLED, lavoro.getState());
        assertNull(shadowOf(nm).getNotification(AllerteMeteo.ID_NOTIFICA));
        assertNull(AllerteMeteo.esitoSalvato(app));

        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Prova.attendi(() -> main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI") == null, 10));
        // This is checked only after the back press has closed the settings screen.
        assertEquals(View.GONE, riquadro.getVisibility());
    }
}
