package barometer.ffz.com.barometer;

import android.app.Application;

/**
 * Application dell'app: all'avvio da' a Uty il contesto per le impostazioni (anche nei processi
 * avviati da WorkManager, dall'allarme o dal widget) e crea AppOpenManager, che per gli utenti
 * free si registra sul ciclo di vita delle activity e del processo per gli annunci di apertura.
 */
public class MyApplication extends Application
{
    private AppOpenManager appOpenManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Uty.getContesto(this);
        appOpenManager = new AppOpenManager(this);
    }
}
