package barometer.ffz.com.barometer;

import android.app.Application;

/**
 * Application dell'app: all'avvio crea AppOpenManager, che per gli utenti free si registra sul
 * ciclo di vita delle activity e del processo per gli annunci di apertura.
 */
public class MyApplication extends Application
{
    private AppOpenManager appOpenManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
