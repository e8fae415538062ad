package barometer.ffz.com.barometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Servizio per Android prima della 12: lo avviano Home.AvviaWork e BarometroAlarmReicever, da
 * Android 8 con startForegroundService. Va subito in primo piano con una notifica, affida il
 * lavoro orario a MyHourlyWorker (una richiesta singola a WorkManager), aggiorna i widget e si
 * ferma.
 */
public class ServiceBackgroundNew extends Service
{
    private static final String CANALE_SERVIZIO = "servizio_barometro";
    // 1001 e 1002 sono le notifiche di pressione e di allerta
    private static final int ID_NOTIFICA_SERVIZIO = 1003;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Avviato con startForegroundService: deve chiamare startForeground entro pochi secondi
        startForeground(ID_NOTIFICA_SERVIZIO, CreaNotifica());
        Log.e("ServiceBackgroundNew", "onStartCommand");

        // Sensore, posizione, meteo e storico li gestisce MyHourlyWorker
        WorkManager.getInstance(getApplicationContext()).enqueue(OneTimeWorkRequest.from(MyHourlyWorker.class));

        // Il widget mostra subito l'ultima pressione salvata
        Widget.AggiornaTutti(this);

        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private Notification CreaNotifica()
    {
        // I canali esistono da Android 8; ricrearlo aggiorna solo nome e descrizione
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel canale = new NotificationChannel(
                    CANALE_SERVIZIO,
                    getString(R.string.Servizio_Canale),
                    NotificationManager.IMPORTANCE_LOW);
            canale.setDescription(getString(R.string.Servizio_Canale_desc));
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(canale);
        }

        return new NotificationCompat.Builder(this, CANALE_SERVIZIO)
                .setSmallIcon(R.drawable.widget_icon_b)
                .setContentTitle(getString(R.string.Servizio_Notifica))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
