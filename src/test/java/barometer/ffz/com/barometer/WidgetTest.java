/*
 * Robolectric test that starts MainPage with a simulated barometer, the inHg unit preference and
 * one reading of 1000. It then places a Widget through the shadow AppWidgetManager and checks the
 * pressure text the widget renders. The test waits until Uty.isWidgetInseritoAdesso is cleared. It
 * ends by checking that the tag worker_ora went from one work entry to two, exactly one of them
 * cancelled.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

// Widget: posizionato mostra l'ultima pressione di Home nell'unita' scelta, e Home riavvia il lavoro orario.
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    @Test
    public void ilWidgetPosizionatoMostraLaPressioneEHomeRiavviaIlLavoro() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensore = Prova.aggiungiBarometro(app);
        // commit() writes synchronously, so the activity built next already reads these values;
        // "UnitaMisura" set to inHg decides the unit expected in the widget text below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).putString("UnitaMisura", "inHg").commit();
        Robolectric.buildActivity(MainPage.class).setup();
        // A single reading of 1000 with timestamp 1 reaches only listeners already registered, so
        // this must come after the activity's setup.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensore)
                .setValues(new float[] {1000f}).setTimestamp(1).build());
        WorkManager wm = WorkManager.getInstance(app);
        // Baseline before any widget exists: one entry under the tag, against which the count of
        // two is later checked.
        assertEquals(1, wm.getWorkInfosByTag("worker_ora").get().size());

        // posizionato il primo widget, il sistema abilita il provider e ne chiede l'aggiornamento
        ShadowAppWidgetManager widget = shadowOf(AppWidgetManager.getInstance(app));
        int id = widget.createWidget(Widget.class, R.layout.widget);
        // 1000 hPa = 29.53 inHg
        TextView pressione = widget.getViewFor(id).findViewById(R.id.TWWidgetPressione);
        // The expected number goes through String.format, so it uses the same default-locale
        // decimal separator as any String.format call made in the same JVM.
        assertEquals(String.format("%.2f", 29.53) + " inHg", pressione.getText().toString());

        // Home se ne accorge al suo aggiornamento delle icone: il lavoro orario ripianificato
        assertTrue(Prova.attendi(() -> !Uty.isWidgetInseritoAdesso, 40));
        List<WorkInfo> lavori = wm.getWorkInfosByTag("worker_ora").get();
        assertEquals(2, lavori.size());
        // Only the cancelled count is checked, so the state of the other entry is left open.
        assertEquals(1, lavori.stream().filter(l -> l.getState() == WorkInfo.State.CANCELLED).count());
    }
}
