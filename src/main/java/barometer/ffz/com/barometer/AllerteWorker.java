package barometer.ffz.com.barometer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

// Controllo periodico in background delle allerte meteo.
public class AllerteWorker extends Worker {

    public AllerteWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Success is returned even after an exception, so a failed check waits for the next
            // period instead of being retried with backoff.
            AllerteMeteo.controlla(getApplicationContext());
        } catch (Exception e) {
            // mai far cadere lo scheduler per un errore occasionale
        }
        return Result.success();
    }
}
