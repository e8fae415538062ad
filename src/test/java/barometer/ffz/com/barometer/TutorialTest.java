package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// Primo avvio: i passi del tutorial, il permesso di posizione, le unita', la fine; poi la guida dalle impostazioni.
@RunWith(RobolectricTestRunner.class)
public class TutorialTest
{
    @Test
    public void tutorialCompletoPoiGuidaDalleImpostazioni()
    {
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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        rispondi(main, true);
        assertEquals("OK", Home.CaricaImpostazioni("PermessiGPS_foreground"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        rispondi(main, true);
        Button concedi = main.findViewById(R.id.ButtConcediPermessi);
        assertEquals(View.GONE, concedi.getVisibility());

        scorri(main, true);
        scorri(main, true);
        // pagina delle unita': si sceglie inHg e i piedi
        assertEquals(main.getString(R.string.Step4), titolo.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LLImpostazione).getVisibility());
        ((Spinner) main.findViewById(R.id.SpinnerUnit)).setSelection(1);
        ((Spinner) main.findViewById(R.id.SpinnerUnitAltitudine)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(main.getString(R.string.Step1), titolo().getText().toString());
        for (int i = 0; i < 7; i++) scorri(main, true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI"));
        assertEquals(1, Tutorial.passo);
    }

    private static TextView titolo;

    private TextView titolo()
    {
        return (TextView) MainPage.activity.findViewById(R.id.TWTitolo);
    }

    // Risponde all'ultima richiesta di permessi come farebbe il dialogo di sistema
    private static void rispondi(MainPage main, boolean concesso)
    {
        ShadowActivity.PermissionsRequest richiesta = shadowOf(main).getLastRequestedPermission();
        int[] esiti = new int[richiesta.requestedPermissions.length];
        java.util.Arrays.fill(esiti, concesso ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Scorrimento del dito sulla pagina del tutorial: verso sinistra va avanti
    private static void scorri(MainPage main, boolean avanti)
    {
        View pagina = main.findViewById(R.id.LLayout);
        long t = SystemClock.uptimeMillis();
        float da = avanti ? 600 : 100, a = avanti ? 100 : 600;
        pagina.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, da, 300, 0));
        pagina.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (da + a) / 2, 300, 0));
        pagina.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, a, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
