/*
 * Sends barometer readings to Home through a shadow sensor and checks the trend arrow against an
 * hourly history of 24 values of 1013.0, with StoricoAutomatico set to OK. A reading of 1005 (8
 * below) must show down, 1020 (7 above) must show up, and 1013.5 (0.5 above) must show stabile.
 * Each reading is followed by a wait, because the arrow may update after the event.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Collections;

// Freccia di tendenza su Home: la pressione del sensore confrontata con il riferimento dello storico orario.
@RunWith(RobolectricTestRunner.class)
public class TendenzaTest
{
    @Test
    public void pressioneInCaloFrecciaGiuInAumentoSuVicinaStabile()
    {
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        SensorManager sm = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensore = Prova.aggiungiBarometro(contesto);
        // storico delle 24 ore a 1013 hPa (scritto dal worker orario), riferimento automatico
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).putString("StoricoAutomatico", "OK")
                .putString("ServiceStorico", String.join("#", Collections.nCopies(24, "1013.0"))).commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        ImageView freccia = main.findViewById(R.id.imgTendenza);
        // The readings change direction each time, so every wait has to see the arrow switch
        // image.
        leggi(sm, sensore, 1005f);
        assertTrue(Prova.attendi(() -> mostra(freccia, R.drawable.down), 10));
        leggi(sm, sensore, 1020f);
        assertTrue(Prova.attendi(() -> mostra(freccia, R.drawable.up), 10));
        leggi(sm, sensore, 1013.5f);
        assertTrue(Prova.attendi(() -> mostra(freccia, R.drawable.stabile), 10));
    }

    /**
     * Every event carries timestamp 1, so only the pressure value differs between readings.
     */
    private static void leggi(SensorManager sm, Sensor sensore, float hPa)
    {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensore)
                .setValues(new float[] {hPa}).setTimestamp(1).build());
    }

    // la freccia e' visibile (quelle su e giu' lampeggiano) con l'immagine data
    private static boolean mostra(ImageView freccia, int immagine)
    {
        // A moment with the arrow hidden is not a failure by itself; it fails only if the
        // condition stays false until attendi gives up.
        return freccia.getVisibility() == View.VISIBLE && freccia.getDrawable() != null
                && shadowOf(freccia.getDrawable()).getCreatedFromResId() == immagine;
    }
}
