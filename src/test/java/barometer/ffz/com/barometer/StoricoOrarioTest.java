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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sostituti.ServerSostituto;

// Worker orario (MyHourlyWorker, messo in coda da Home): passata un'ora, la pressione scaricata
// entra nello storico di 24 valori e la notifica dice di quanto e' scesa rispetto all'ora prima.
@RunWith(RobolectricTestRunner.class)
public class StoricoOrarioTest
{
    @Test
    public void passataUnOraRegistraLaPressioneENotificaIlCalo() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int adesso = Uty.getTimeTotaleMinuti_int();
        String zeri = "0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                // l'ora scorsa: 1010 hPa a Milano; OpenWeatherMap scaricato da poco
                .putString("ServiceNow", (adesso - 61) + "#1010.0")
                .putString("ServiceStorico", "0#" + zeri + "1011.2#1010.6")
                .putString("UltimaPosizioneService", "45.46#9.19")
                .putString("UltimoDownloadMeteoOW", "" + adesso).commit();

        Robolectric.buildActivity(MainPage.class).setup();
        // met.no da' 1009.0 hPa: il valore dell'ora scorsa entra in coda allo storico
        assertTrue(Prova.attendi(() -> prefs.getString("ServiceStorico", "").equals(zeri + "1011.2#1010.6#1010.0"), 20));
        assertEquals((adesso - 61) + "#1010.0", prefs.getString("Service1h", ""));
        assertTrue(prefs.getString("ServiceNow", "").matches("\\d+#1009\\.\\d+"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Prova.attendi(() -> shadowOf(nm).getNotification(1001) != null, 5));
        Notification notifica = shadowOf(nm).getNotification(1001);
        assertEquals("pressure_alert", notifica.getChannelId());
        assertEquals(app.getString(R.string.Notif_TempoPeggiora), notifica.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.Notif_PressioneScesa_val, String.format("%.2f", 1.0) + " hPa"),
                notifica.extras.getString(Notification.EXTRA_TEXT));
    }
}
