/*
 * Runs MyHourlyWorker through WorkManager with no activity open. The preferences hold a reading of
 * 1010 hPa from 61 minutes ago and a saved service position, and the test expects notification
 * 1001 to report the drop in the unit chosen in preferences. The expected text is built from the
 * same string resource, with 1 hPa converted to inHg.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sostituti.ServerSostituto;

// Worker orario in un processo senza MainPage (come lo avvia ServiceBackgroundNew): la notifica
// della variazione di pressione e' nell'unita' scelta, che Uty legge col contesto di MyApplication.
@RunWith(RobolectricTestRunner.class)
public class NotificaInHgTest
{
    @Test
    public void senzaHomeLaNotificaEInInHg() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        // Without this grant the worker would have no permission to post the notification the test
        // waits for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int adesso = Uty.getTimeTotaleMinuti_int();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // ServiceNow is minutes#pressure, so (adesso - 61)#1010.0 is a reading from just over an
        // hour ago.
        prefs.edit().putString("UnitaMisura", "inHg")
                // l'ora scorsa: 1010 hPa a Milano; met.no ora da' 1009 hPa
                .putString("ServiceNow", (adesso - 61) + "#1010.0")
                .putString("UltimaPosizioneService", "45.46#9.19")
                .putString("UltimoDownloadMeteoOW", "" + adesso).commit();

        // OneTimeWorkRequest.from queues a single run; it only executes because avviaWorkManager
        // set up the WorkManager delegate first.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(MyHourlyWorker.class));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 20 seconds, because the worker runs on WorkManager's executor and
        // downloads from the test server.
        assertTrue(Prova.attendi(() -> shadowOf(nm).getNotification(1001) != null, 20));
        // 1.0 hPa times 0.02953 is 0.02953, which "%.3f" formats as 0.030, so the text is expected
        // to read 0.030 inHg.
        assertEquals(app.getString(R.string.Notif_PressioneScesa_val, String.format("%.3f", 1.0 * 0.02953) + " inHg"),
                shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TEXT));
    }
}
