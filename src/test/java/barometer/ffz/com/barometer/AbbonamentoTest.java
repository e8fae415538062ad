/*
 * Drives MainPage through the subscription flow under Robolectric and checks what each step leaves
 * on screen and in the default shared preferences. The test marks the tutorial as done and the app
 * version as current before building the activity. After every click it idles the main looper, so
 * posted UI work and fragment transactions settle before the assertions. The one SharedPreferences
 * object is both the setup input and the place where the test later writes the "Abbonamento" flag.
 * The native ad container found at the start is checked again after the subscription screen
 * closes.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Abbonamento: dalle impostazioni; senza store l'acquisto non riesce e la pubblicita' resta;
// con l'abbonamento nelle preferenze la pubblicita' sparisce e l'etichetta dice premium.
@RunWith(RobolectricTestRunner.class)
public class AbbonamentoTest
{
    @Test
    public void senzaStoreRestaFreeConAbbonamentoSpariscePubblicita()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
        // commit writes synchronously, so these values are stored before the activity is built on
        // the next line.
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // Idling the main looper runs what the activity posted during setup, so the native ad is
        // in place before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup nativo = main.findViewById(R.id.ad_view_container_nativo);
        // One child in the native ad container is the free-version baseline that later checks
        // compare against.
        assertEquals(1, nativo.getChildCount());

        main.findViewById(R.id.ButtSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView versione = main.findViewById(R.id.TWVersione);
        assertTrue(versione.getText().toString().endsWith(" free"));
        main.findViewById(R.id.ButtPassaAVersionePro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finding the fragment by the "ABBONAMENTO" tag proves that the pro button opened the
        // subscription screen.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ABBONAMENTO"));

        // nessuno store: l'acquisto non parte, si resta free con la pubblicita'
        main.findViewById(R.id.ButtAbbonati).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView esito = main.findViewById(R.id.TWAbbonamentoEsito);
        assertEquals(View.VISIBLE, esito.getVisibility());
        assertEquals(main.getString(R.string.Abbonamento_NonDisponibile), esito.getText().toString());
        // This passes both when the key is missing and when it holds anything other than "OK".
        assertTrue(!"OK".equals(prefs.getString("Abbonamento", "")));
        assertEquals(View.VISIBLE, nativo.getVisibility());
        assertEquals(1, nativo.getChildCount());

        // l'abbonamento risulta nelle preferenze (lo scrive solo questo test): alla chiusura
        // le impostazioni lo leggono, la pubblicita' sparisce e l'etichetta dice premium
        prefs.edit().putString("Abbonamento", "OK").commit();
        main.findViewById(R.id.TWAbbonamentoChiudi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same container reference taken at the start is now hidden and also emptied of its
        // child.
        assertEquals(View.GONE, nativo.getVisibility());
        assertEquals(0, nativo.getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.ad_view_container).getVisibility());
        assertTrue(versione.getText().toString().endsWith(" " + main.getString(R.string.premium)));
        Button pro = main.findViewById(R.id.ButtPassaAVersionePro);
        // The pro button keeps its id, but its text switches to the AbbonamentoValido string.
        assertEquals(main.getString(R.string.AbbonamentoValido), pro.getText().toString());

        // anche la maschera di uscita e' senza annuncio
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The exit fragment is expected only after the second back press, not after the first.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EXIT"));
        // The exit screen's native holder stays GONE because the subscription flag is still
        // stored.
        assertEquals(View.GONE, main.findViewById(R.id.ContenitoreNativoExit).getVisibility());
    }
}
