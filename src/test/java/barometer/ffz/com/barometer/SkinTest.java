/*
 * Opens Settings and the skin list, then clicks each of the four skin rows in turn. After each
 * click only that row's marker may use boxskin_s, and Home's four gauge ImageViews must switch to
 * the drawables in the matching row of disegni. A drawable is identified by the resource id
 * Robolectric recorded when it was created (risorsa). At the end the test picks the second row,
 * goes back, and checks the skin name shown in Settings.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Scelta della skin dalle impostazioni: la riga scelta evidenziata, quadrante e lancette di Home che la seguono.
@RunWith(RobolectricTestRunner.class)
public class SkinTest
{
    @Test
    public void ogniSkinEvidenziaLaRigaECambiaHome()
    {
        // selezione delle liste come sul dispositivo (le impostazioni si aprono)
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView base = main.findViewById(R.id.imageViewBase);
        ImageView lancetta = main.findViewById(R.id.imageViewLancetta);
        ImageView max = main.findViewById(R.id.ImageViewLancettaMax);
        ImageView maxInhg = main.findViewById(R.id.imageViewLancettaMax_inhg);
        // Idling after each click commits the fragment change, so the findViewById calls that
        // follow can find the views it adds.
        main.findViewById(R.id.ButtSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.LLSelectSkin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both arrays are indexed by skin number 0 to 3: righe[s] is the row to click and segni[s]
        // is that row's selection marker.
        int[] righe = {R.id.LLSkin1, R.id.LLSkin2, R.id.LLSkin3, R.id.LLSkin4};
        int[] segni = {R.id.ImgSelect1, R.id.ImgSelect2, R.id.ImgSelect3, R.id.ImgSelect4};
        // per skin: quadrante, lancetta, lancetta di riferimento e la sua variante
        int[][] disegni = {
                {R.drawable.base, R.drawable.lancetta, R.drawable.lancetta_max, R.drawable.lancetta_vuota},
                {R.drawable.baseinhg, R.drawable.lancetta_inhg, R.drawable.lancetta_vuota, R.drawable.lancetta_max_inhg},
                {R.drawable.base_skin3, R.drawable.lancetta_skin3, R.drawable.lancetta_vuota, R.drawable.lancetta_skin3_oro},
                {R.drawable.base_skin4, R.drawable.lancetta_skin4, R.drawable.lancetta_vuota, R.drawable.lancetta_skin4_oro}};
        // Before any click, the first row is marked and the Gold dial is shown, so index 0 is the
        // starting skin.
        assertEquals(R.drawable.boxskin_s, risorsa(main.findViewById(R.id.ImgSelect1)));
        assertEquals(R.drawable.base, risorsa(base));

        // England, Antique, Japan e di nuovo Gold
        for (int s : new int[] {1, 2, 3, 0})
        {
            main.findViewById(righe[s]).performClick();
            for (int r = 0; r < 4; r++)
            {
                // The markers are checked straight after the click, while Home's images are
                // checked inside attendi below because they may change later.
                assertEquals(r == s ? R.drawable.boxskin_s : R.drawable.boxskin, risorsa(main.findViewById(segni[r])));
            }
            int[] atteso = disegni[s];
            assertTrue(Prova.attendi(() -> risorsa(base) == atteso[0] && risorsa(lancetta) == atteso[1]
                    && risorsa(max) == atteso[2] && risorsa(maxInhg) == atteso[3], 10));
        }

        // LLSkin2 is index 1; going back closes the skin list, and Settings then shows that skin's
        // name.
        main.findViewById(R.id.LLSkin2).performClick();
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("England", ((TextView) main.findViewById(R.id.TWNomeSkin)).getText().toString());
    }

    /**
     * Returns the resource id recorded for the view's current drawable, so assertions compare
     * R.drawable ids rather than bitmaps.
     */
    private static int risorsa(ImageView immagine)
    {
        return shadowOf(immagine.getDrawable()).getCreatedFromResId();
    }
}
