package barometer.ffz.com.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.function.BooleanSupplier;

// Aiuti comuni dei test: quello che sul dispositivo fa il sistema (WorkManager dal provider di avvio).
final class Prova
{
    private Prova()
    {
    }

    // Robolectric non crea i content provider: WorkManager si crea qui, nuovo per ogni test (initialize
    // ridarebbe quello del primo test della classe), nel processo principale (Robolectric non ne da' il
    // nome), cosi' i lavori in coda partono
    static void avviaWorkManager(Context contesto)
    {
        Configuration configurazione = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(contesto.getApplicationContext(), configurazione,
                new WorkManagerTaskExecutor(configurazione.getTaskExecutor())));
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
