/*
 * Runs a first launch end to end. With no saved preferences MainPage shows the tutorial fragment,
 * and closing it stores "Tutorial" as OK. The manual altitude settings written afterwards must
 * reach Uty through Home's periodic update. A single 1000 hPa reading from the fake barometer then
 * has to appear on the label as the sea-level value.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

// Avvio: MyApplication, MainPage e Home; tutorial al primo avvio, poi la pressione sul livello del mare.
@RunWith(RobolectricTestRunner.class)
public class AvvioTest
{
    @Test
    public void primoAvvioTutorialPoiHomeConLaPressioneSulLivelloDelMare()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        SensorManager sm = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensore = Prova.aggiungiBarometro(contesto);

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // Idling runs the pending fragment transaction, so the tutorial can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));

        // l'utente chiude il tutorial e imposta a mano un'altitudine di 100 m
        main.findViewById(R.id.TWFine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        assertEquals("OK", Home.CaricaImpostazioni("Tutorial"));
        // Written only after the tutorial is closed, so altitude comes from the manual 100 m and
        // not from the automatic source.
        Home.SalvaImpostazioni("Setting_AltitudineAuto", "NO");
        Home.SalvaImpostazioni("Setting_AltitudineManuale", "100");
        // il timer di Home (ogni secondo) passa l'altitudine manuale a Uty
        assertTrue(Prova.attendi(() -> Uty.altitudine == 100, 10));

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensore)
                .setValues(new float[] {1000.0f}).setTimestamp(1).build());
        // Three seconds of looper time let the posted updates refresh the label after the sensor
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // 1000 hPa a 100 m: 1000 * (1 - 0.0065 * 100 / 288.15)^-5.257 = 1011.9 hPa
        TextView etichetta = main.findViewById(R.id.TWLabPressione);
        // String.format uses the default locale, so the expected text uses the same decimal
        // separator as a locale-dependent label.
        assertEquals(String.format("%.1f", 1011.9) + " hPa", etichetta.getText().toString());
    }
}
