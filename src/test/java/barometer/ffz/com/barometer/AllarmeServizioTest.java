package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

// Allarme e servizio (Android prima della 12): l'allarme di Home manda il broadcast a
// BarometroAlarmReicever, che avvia ServiceBackgroundNew in primo piano; il servizio mette in
// coda MyHourlyWorker, che gira.
@RunWith(RobolectricTestRunner.class)
public class AllarmeServizioTest
{
    @Test
    public void lAllarmeAvviaIlServizioEIlLavoroOrarioGira() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();

        // quello che Home fa prima di Android 12, poi l'allarme scatta
        main.getHome().scheduleAlarm();
        ShadowAlarmManager allarmi = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        allarmi.fireAlarm(allarmi.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(ServiceBackgroundNew.class.getName(), avvio.getComponent().getClassName());
        ServiceController<ServiceBackgroundNew> servizio = Robolectric.buildService(ServiceBackgroundNew.class, avvio).create().startCommand(0, 1);
        assertEquals(1003, shadowOf(servizio.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(servizio.get()).isStoppedBySelf());

        // il lavoro singolo messo in coda dal servizio (il periodico di Home non finisce mai)
        assertTrue(Prova.attendi(() -> lavori(app).stream().anyMatch(l -> l.getState() == WorkInfo.State.SUCCEEDED), 10));
    }

    private static java.util.List<WorkInfo> lavori(Context contesto)
    {
        try
        {
            return WorkManager.getInstance(contesto).getWorkInfosByTag(MyHourlyWorker.class.getName()).get();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
