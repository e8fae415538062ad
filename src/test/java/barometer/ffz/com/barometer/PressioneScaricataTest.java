/*
 * With no pressure sensor registered, Home takes its pressure from the download for the saved
 * position. The test waits for the label to read 1018.0 hPa, then checks that the sensor flag
 * stays off and that the needle angle matches that pressure.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sostituti.ServerSostituto;

// Senza sensore di pressione la lancetta e l'etichetta di Home seguono la pressione sul livello
// del mare scaricata (Uty.getPressione).
@RunWith(RobolectricTestRunner.class)
public class PressioneScaricataTest
{
    @Test
    public void senzaSensoreLaLancettaSegueLaPressioneScaricata() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        String adesso = Uty.getTimeTotaleMinuti();
        // UltimaPosizione is lat#lon#minutes, stamped with the current minutes so the Roma
        // position counts as fresh.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                // Roma: 1018 hPa sul livello del mare
                .putString("UltimaPosizione", "41.9#12.5#" + adesso)
                .putString("TempoMeteoCheckService", adesso).commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        TextView etichetta = main.findViewById(R.id.TWLabPressione);
        // Waits up to 20 seconds for the download, using the same format so the decimal separator
        // matches the app's label.
        assertTrue(Prova.attendi(() -> etichetta.getText().toString().equals(String.format("%.1f", 1018.0) + " hPa"), 20));

        // No barometer was added through Prova, so Home must report the sensor as disabled.
        assertFalse(Home.isPressioneSensoreEnabled);
        // quadrante Gold: (p - 1010) * 4.5 gradi
        assertEquals(36.0f, Home.ultimoangolo, 0.01f);
    }
}
