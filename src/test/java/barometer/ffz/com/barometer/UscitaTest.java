/*
 * Pressing back on Home adds the EXIT fragment. Its ContenitoreNativoExit must be visible with one
 * TextView child reading "Ad". Annulla removes the fragment and shows Home again without finishing
 * the activity. A second back followed by Esci finishes MainPage and leaves Exit.isToDoExit false.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Uscita: indietro sulla Home apre la maschera di uscita con il nativo; Annulla torna alla Home,
// Esci chiude l'app.
@RunWith(RobolectricTestRunner.class)
public class UscitaTest
{
    @Test
    public void indietroApreLUscitaConIlNativoAnnullaTornaEsciChiude()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Idling lets the back handler's fragment transaction commit before the tag lookup.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EXIT"));
        // il nativo di uscita caricato dal sostituto
        ViewGroup nativo = main.findViewById(R.id.ContenitoreNativoExit);
        assertEquals(View.VISIBLE, nativo.getVisibility());
        assertEquals(1, nativo.getChildCount());
        assertEquals("Ad", ((TextView) nativo.getChildAt(0)).getText().toString());

        // Annulla: di nuovo la Home, l'app resta aperta
        main.findViewById(R.id.ButtExitAnnulla).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EXIT"));
        assertFalse(main.getHome().isHidden());
        assertFalse(main.isFinishing());

        // di nuovo indietro, poi Esci: l'app si chiude
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ButtExitEsci).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // The static flag is false once the exit is done.
        assertFalse(Exit.isToDoExit);
    }
}
