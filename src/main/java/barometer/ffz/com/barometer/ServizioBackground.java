package barometer.ffz.com.barometer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.Nullable;

public class ServizioBackground extends IntentService implements SensorEventListener {

    public static String APIKeyOW = "YOUR_OPENWEATHER_API_KEY";


    private SensorManager sensorManager = null;
    private Sensor sensor = null;

    private static boolean isPressioneSensoreEnabled=false;



    public static Context contesto;

    // ----------------------------------------- COSTRUTTORE -----------------------------------------
    public ServizioBackground() {
        super("ServizioBackground");
        // Each new instance replaces the shared context, so contesto points at the most recently
        // constructed service until it is destroyed.
        ServizioBackground.contesto = this;
    }

    @Override
    public void onDestroy() {
        ServizioBackground.contesto = null; // il servizio distrutto non resta referenziato
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {}


    // ---------------------------------------------
    // ----------  EVENTI SERVIZIO SENSORI ---------
    // ---------------------------------------------
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


}
