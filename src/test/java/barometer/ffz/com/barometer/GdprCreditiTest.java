/*
 * Two tests share a launcher that saves the tutorial preferences and builds MainPage, and a helper
 * that opens a fragment above the main screen and returns its view. The consent test checks that
 * each choice stores OK or NO and shows its own message text. It also checks that both ways of
 * closing, the OK button and a system back press, remove the fragment and show Home again. The
 * credits test reaches its fragment only through settings and expects closing it to leave settings
 * in place.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Consenso GDPR (nessuna parte dell'app lo apre: lo apre il test sopra MainPage) e crediti
// delle lingue dalle impostazioni.
@RunWith(RobolectricTestRunner.class)
public class GdprCreditiTest
{
    /**
     * Idles after setup so anything posted during startup has run before the tests look up
     * fragments or click.
     */
    private static MainPage avvia()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * requireView throws if the fragment has no view yet; the idle just before it lets any pending
     * transaction run.
     */
    private static View apri(MainPage main, Fragment pagina, String tag)
    {
        main.openFragmentAboveMain(pagina, tag);
        shadowOf(Looper.getMainLooper()).idle();
        return pagina.requireView();
    }

    @Test
    public void accettaERifiutaSalvanoLaSceltaEMostranoIlMessaggio()
    {
        MainPage main = avvia();
        View gdpr = apri(main, new Gdpr(), "GDPR");
        gdpr.findViewById(R.id.ButtSiAccetto).performClick();
        // The choice is saved on the click itself, before the message box is closed.
        assertEquals("OK", Home.CaricaImpostazioni("GDPR"));
        assertEquals(View.VISIBLE, gdpr.findViewById(R.id.LayoutMessBox).getVisibility());
        assertEquals(main.getString(R.string.GDPR_Si_desc), ((TextView) gdpr.findViewById(R.id.MessBox_Testo)).getText().toString());
        gdpr.findViewById(R.id.MessBox_ButtOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("GDPR"));
        // Closing the consent screen must also make the main page visible again.
        assertFalse(main.getHome().isHidden());

        // Opening it a second time on the same activity checks that refusing overwrites the
        // earlier OK.
        gdpr = apri(main, new Gdpr(), "GDPR");
        gdpr.findViewById(R.id.TWNonAccetto).performClick();
        assertEquals("NO", Home.CaricaImpostazioni("GDPR"));
        assertEquals(main.getString(R.string.GDPR_No_desc), ((TextView) gdpr.findViewById(R.id.MessBox_Testo)).getText().toString());
        // A back press is used here instead of MessBox_ButtOK, covering the other way of closing.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("GDPR"));
        assertFalse(main.getHome().isHidden());
    }

    @Test
    public void creditiDelleLingueSiApronoDalleImpostazioniESiChiudono()
    {
        MainPage main = avvia();
        main.findViewById(R.id.ButtSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.TWLanguageCredits).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment crediti = main.getSupportFragmentManager().findFragmentByTag("LANGUAGE_CREDITS");
        assertNotNull(crediti);

        // imgBack is looked up in the credits fragment's own view, so a view with the same id on
        // another screen cannot match first.
        crediti.requireView().findViewById(R.id.imgBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LANGUAGE_CREDITS"));
        // Settings stays underneath, so closing the credits returns to it rather than to Home.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI"));
    }
}
