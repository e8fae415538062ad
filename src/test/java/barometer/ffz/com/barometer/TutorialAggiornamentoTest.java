/*
 * Seeds VersioneAPP as "1.0" with the tutorial already done, so MainPage opens the update pages
 * instead of the full tutorial. Swiping forward goes through Step3c, Step3b and Step7, and the
 * next swipe removes the TUTORIAL fragment. That last swipe also saves the build version and
 * leaves Tutorial.passo at 1. scorri is also used by TutorialTest.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Dopo un aggiornamento dell'app il tutorial mostra solo le pagine delle novita' e salva la nuova versione.
@RunWith(RobolectricTestRunner.class)
public class TutorialAggiornamentoTest
{
    @Test
    public void aggiornamentoMostraLeNovitaEPoiHome()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", "1.0").commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView titolo = main.findViewById(R.id.TWTitolo);
        assertEquals(main.getString(R.string.Step3c), titolo.getText().toString());
        // indietro dalla prima pagina delle novita' si resta li'
        scorri(main, false);
        assertEquals(main.getString(R.string.Step3c), titolo.getText().toString());
        scorri(main, true);
        assertEquals(main.getString(R.string.Step3b), titolo.getText().toString());
        scorri(main, true);
        assertEquals(main.getString(R.string.Step7), titolo.getText().toString());
        scorri(main, true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        assertEquals(BuildConfig.VERSION_NAME, Home.CaricaImpostazioni("VersioneAPP"));
        // passo is static and back at 1, so a later tutorial starts from its first step.
        assertEquals(1, Tutorial.passo);
    }

    // Scorrimento del dito sulla pagina del tutorial: verso sinistra va avanti
    static void scorri(MainPage main, boolean avanti)
    {
        // The swipe is sent to LLayout, the tutorial page's layout, as three touch events sharing
        // one down time.
        View pagina = main.findViewById(R.id.LLayout);
        long t = SystemClock.uptimeMillis();
        // Forward goes from x 600 to x 100, a 500-pixel move to the left; back runs 100 to 600. y
        // stays at 300.
        float da = avanti ? 600 : 100, a = avanti ? 100 : 600;
        pagina.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, da, 300, 0));
        // The move event sits halfway through in both place and time: (600 + 100) / 2 = 350 at t +
        // 50.
        pagina.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (da + a) / 2, 300, 0));
        pagina.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, a, 300, 0));
        // Idling applies the page change before the caller reads the title.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
