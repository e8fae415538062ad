package barometer.ffz.com.barometer;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

// Aiuti comuni dei test: quello che sul dispositivo fa il sistema (WorkManager dal provider di avvio).
final class Prova
{
    private Prova()
    {
    }

    // Robolectric non crea i content provider: WorkManager si inizializza qui, una volta per test
    static void avviaWorkManager(Context contesto)
    {
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(contesto, new Configuration.Builder().build());
    }
}
