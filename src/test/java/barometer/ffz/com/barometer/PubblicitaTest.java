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
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Pubblicita' e consenso: banner e nativo riempiti dai sostituti; dal sesto avvio
// l'interstiziale precede il cambio di pagina, che prosegue quando si chiude.
@RunWith(RobolectricTestRunner.class)
public class PubblicitaTest
{
    @Test
    public void bannerENativoPoiInterstizialePrimaDelCambioPagina()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        // cinque avvii gia' fatti: finiti quelli senza interstiziale
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).putFloat("ValEsecuzioni", 5).commit();
        ActivityController<MainPage> avvio = Robolectric.buildActivity(MainPage.class).setup();
        MainPage main = avvio.get();
        shadowOf(Looper.getMainLooper()).idle();

        // consenso pronto: il banner adattivo e il nativo si caricano
        ViewGroup banner = main.findViewById(R.id.ad_view_container);
        assertEquals(1, banner.getChildCount());
        TextView segnaposto = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals("Ad", segnaposto.getText().toString());
        ViewGroup nativo = main.findViewById(R.id.ad_view_container_nativo);
        assertEquals(1, nativo.getChildCount());
        TextView attribuzione = nativo.getChildAt(0).findViewById(R.id.ad_attribution);
        assertEquals("Ad", attribuzione.getText().toString());

        // impostazioni: prima l'interstiziale, la pagina aspetta la sua chiusura
        main.findViewById(R.id.ButtSettings).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(Home.isInterstizialeOnDisplay);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Home.isInterstizialeOnDisplay);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI"));

        // rotazione: il banner della vecchia istanza e' distrutto, la nuova ha il suo
        ViewGroup vecchioBanner = (ViewGroup) banner.getChildAt(0);
        avvio.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, vecchioBanner.getChildCount());
        ViewGroup nuovoBanner = avvio.get().findViewById(R.id.ad_view_container);
        assertEquals(1, ((ViewGroup) nuovoBanner.getChildAt(0)).getChildCount());
    }
}
