/*
 * Checks the reference needle on Home against a flat history of 1013.7 hPa. The test reads the
 * needle's final rotation through angolo, starting at (1013.7 - 1010) * 4.5 = 16.65 degrees. Minus
 * and plus then set a manual value saved in ManualSettingValue and switch the automatic history to
 * NO. The auto switch, clicked twice, brings the needle back to the history value.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Lancetta di riferimento su Home: meno e piu' la fissano a mano dal riferimento dello storico, auto la riporta allo storico.
@RunWith(RobolectricTestRunner.class)
public class RiferimentoTest
{
    @Test
    public void menoPiuEAutomaticoDellaLancettaDiRiferimento()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        // tutorial gia' fatto; storico delle 24 ore con il riferimento a 1013.7 hPa
        StringBuilder storico = new StringBuilder("1013.7");
        // 23 "1013.7#" prefixes plus the final "1013.7" give 24 identical values, so the reference
        // is 1013.7 whichever slot is used.
        for (int i = 1; i < 24; i++) storico.insert(0, "1013.7#");
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).putString("ServiceStorico", storico.toString()).commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View lancetta = main.findViewById(R.id.ImageViewLancettaMax);
        // The needle's final rotation is checked to within 0.01 degrees.
        assertEquals((1013.7 - 1010) * 4.5, angolo(lancetta), 0.01);

        // The settings icon opens the LLSettingMax panel that holds the minus and plus buttons.
        main.findViewById(R.id.imgSettingMax).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LLSettingMax).getVisibility());
        // meno: parte intera del riferimento meno uno
        main.findViewById(R.id.ButtMaxMinus).performClick();
        // The integer part of 1013.7 is 1013, minus one gives 1012, so the angle becomes 2 * 4.5 =
        // 9 degrees.
        assertEquals(1012f, Home.CaricaImpostazioniFloat("ManualSettingValue"), 0);
        assertEquals("NO", Home.CaricaImpostazioni("StoricoAutomatico"));
        assertEquals((1012 - 1010) * 4.5, angolo(lancetta), 0.01);
        // Each plus adds one to the manual value: 1012 becomes 1013, then 1014, which is 18
        // degrees.
        main.findViewById(R.id.ButtMaxPlus).performClick();
        main.findViewById(R.id.ButtMaxPlus).performClick();
        assertEquals(1014f, Home.CaricaImpostazioniFloat("ManualSettingValue"), 0);
        assertEquals((1014 - 1010) * 4.5, angolo(lancetta), 0.01);

        // l'interruttore (acceso all'avvio) passa a manuale e poi torna ad automatico
        View auto = main.findViewById(R.id.SWAutoMax);
        // The first click saves NO again; the second saves OK, and the needle goes back to 16.65
        // degrees from the history.
        auto.performClick();
        assertEquals("NO", Home.CaricaImpostazioni("StoricoAutomatico"));
        auto.performClick();
        assertEquals("OK", Home.CaricaImpostazioni("StoricoAutomatico"));
        assertEquals((1013.7 - 1010) * 4.5, angolo(lancetta), 0.01);
    }

    // Angolo finale della rotazione data alla lancetta
    private static double angolo(View lancetta)
    {
        // Sets the animation's size and its start time to 0, then evaluates it at duration + 1 ms
        // so the transformation is at the end of the rotation.
        Animation rotazione = lancetta.getAnimation();
        rotazione.initialize(100, 100, 100, 100);
        rotazione.setStartTime(0);
        Transformation t = new Transformation();
        rotazione.getTransformation(rotazione.getDuration() + 1, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // For a rotation by θ the matrix holds cos θ at MSCALE_X and sin θ at MSKEW_Y, so atan2
        // gives θ; for 16.65 degrees these are about 0.958 and 0.287.
        return Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }
}
