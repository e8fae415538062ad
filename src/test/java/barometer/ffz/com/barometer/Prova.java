package barometer.ffz.com.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.shadows.ShadowSensor;

import java.util.function.BooleanSupplier;

// Aiuti comuni dei test: quello che sul dispositivo fa il sistema (WorkManager dal provider di avvio,
// il sensore di pressione).
final class Prova
{
    private Prova()
    {
    }

    // Robolectric non crea i content provider: WorkManager si inizializza qui, una volta per test,
    // nel processo principale (Robolectric non ne da' il nome), cosi' i lavori in coda partono;
    // come fa WorkManager.initialize, ma nuovo a ogni test, sull'applicazione di quel test
    static void avviaWorkManager(Context contesto)
    {
        Configuration conf = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(contesto.getApplicationContext(), conf, new WorkManagerTaskExecutor(conf.getTaskExecutor())));
    }

    // Il sensore di pressione del dispositivo, registrato nel suo SensorManager
    static Sensor aggiungiBarometro(Context contesto)
    {
        Sensor sensore = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensore).setName("Barometro di prova");
        shadowOf((SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensore);
        return sensore;
    }

    // I timer java.util.Timer dell'app girano in tempo reale e postano sul main looper (in pausa):
    // si attende in tempo reale, eseguendo quanto postato, finche' la condizione e' vera.
    static boolean attendi(BooleanSupplier condizione, int secondiMassimi)
    {
        long fine = System.currentTimeMillis() + secondiMassimi * 1000L;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fine) return false;
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
    }
}
