/*
 * avvia seeds ValEsecuzioni with the number of earlier launches and builds MainPage. With 8
 * stored, the vote bar shows on the ninth launch. Tapping TWVotaOra opens a Play Store ACTION_VIEW
 * intent, hides the bar and saves isVotato as OK, so a later launch with 18 stored shows no bar.
 * When the package manager knows the Huawei protected-apps activity, LayoutHuawei shows in place
 * of the vote bar for the same count, and tapping it hides the layout and saves huawei as OK.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Richiesta di voto al nono avvio (votato non si ripresenta) e richiesta Huawei di proteggere
// l'app quando il dispositivo ne ha la schermata.
@RunWith(RobolectricTestRunner.class)
public class VotoHuaweiTest
{
    /**
     * The count is stored as a float under ValEsecuzioni; idling after setup lets Home decide
     * which layouts to show before the caller checks them.
     */
    private static ActivityController<MainPage> avvia(float avviiFatti)
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).putFloat("ValEsecuzioni", avviiFatti).commit();
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void nonoAvvioChiedeIlVotoChePoiNonSiRipresenta()
    {
        ActivityController<MainPage> controller = avvia(8);
        MainPage main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutVota).getVisibility());

        main.findViewById(R.id.TWVotaOra).performClick();
        // This takes the intent started by the tap from the application shadow; only its action
        // and host are checked.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
        assertEquals(View.GONE, main.findViewById(R.id.LayoutVota).getVisibility());
        assertEquals("OK", Home.CaricaImpostazioni("isVotato"));

        // diciannovesimo avvio: gia' votato, niente richiesta
        controller.pause().stop().destroy();
        main = avvia(18).get();
        assertEquals(View.GONE, main.findViewById(R.id.LayoutVota).getVisibility());
    }

    @Test
    public void huaweiChiedeDiProteggereLAppPrimaDelVoto()
    {
        // il dispositivo ha la schermata delle app protette
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        MainPage main = avvia(8).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutHuawei).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LayoutVota).getVisibility());

        main.findViewById(R.id.TWProteggiaApp).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.LayoutHuawei).getVisibility());
        assertEquals("OK", Home.CaricaImpostazioni("huawei"));
    }
}
