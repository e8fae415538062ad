/*
 * Wakes the background work on an alarm broadcast: it saves the receiver's context in a static
 * field for the static preference helpers, then starts ServiceBackgroundNew as a foreground
 * service on Android O and later or as a plain service before that, and stores any start failure
 * on O and later in preferences.
 */
package barometer.ffz.com.barometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class BarometroAlarmReicever extends BroadcastReceiver {

    /**
     * Set on every onReceive and read by the helpers below; any exception they hit is swallowed,
     * so loading gives "" and saving is skipped.
     */
    public static Context contesto;
    public static final String ACTION="barometer.ffz.com.barometer.alarm";
    public static final int REQUEST_CODE=12345;

    public static String CaricaImpostazioni(String KeySetting) {
        String TMP = "";
        try {
            SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(contesto);
            return preferenze.getString(KeySetting, TMP);
        } catch (Exception eee) {
            return TMP;
        }
    }
    public static void SalvaImpostazioni(String KeySetting,String Stringa){
        try {
            SharedPreferences preferenze=PreferenceManager.getDefaultSharedPreferences(contesto);
            SharedPreferences.Editor editor = preferenze.edit();
            editor.putString(KeySetting,Stringa);
            editor.commit();
        }
        catch (Exception eee){

        }
    }
    public static void SalvaLog(String testo){
        // Read-then-write append: the first call on an empty LOG value leaves it starting with a
        // newline.
        SalvaImpostazioni("LOG", CaricaImpostazioni("LOG")+"\n"+ testo);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context==null)
            return;

        // Must precede the catch below, whose SalvaImpostazioni call reads contesto.
        contesto=context;

        Intent backgroundIntent = new Intent(context, ServiceBackgroundNew.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Log.e("BarometroAlarmReicever", "context.startForegroundService");
                context.startForegroundService(backgroundIntent);
            }catch (Exception eee){
                // Only the latest failure text is kept, since each save overwrites the key.
                SalvaImpostazioni("EccezioneReicever",eee.toString());
            }
        }
        else{
            Log.e("BarometroAlarmReicever", "context.startService");
            context.startService(backgroundIntent);
        }
    }
}
