/*
 * Runs as a WorkManager job that gathers a barometric pressure reading, keeps an hourly pressure
 * history in the default SharedPreferences and posts notifications when pressure or the weather
 * icon changes. doWork registers for the pressure sensor, asks for a location fix and starts a
 * weather check, then returns success at once; the sensor callback, the location callback and the
 * download threads finish later. Readings from the sensor (moved to sea level with a stored
 * elevation), from OpenWeatherMap or from the met.no forecast all go through
 * AnalizzaEMemorizzaPressione. The static fields carry the context, coordinates, parsed values and
 * flags between those threads and between runs in the same process. The constructor must set the
 * context before any static preference helper is used.
 */
package barometer.ffz.com.barometer;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class MyHourlyWorker extends Worker implements SensorEventListener {

    /**
     * Set in doWork and set again in AvviaGPS; onSensorChanged uses it to unregister this
     * listener.
     */
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    /**
     * True when the device has a default pressure sensor whose name is longer than three
     * characters. AnalizzaEMemorizzaPressione adds a random offset only when this is false.
     */
    private static boolean isPressioneSensoreEnabled = false;
    /**
     * The pair -1/-1 means no position is known yet; ScaricaMeteoCheck then tries to restore it
     * from preferences.
     */
    public static  double latitudine =-1;
    public static  double longitudine =-1;
    /**
     * Shared by every static helper that reads or writes preferences, so it holds the context of
     * the most recently built worker.
     */
    private static Context contesto=null;
    /**
     * Set true after every location callback, whether or not the fix passed the accuracy check.
     */
    private static boolean AltutidinePrelevata =false;
    private LocationManager mLocationManager = null;
    //distanza minima per refrearsi = metri
    private static final float LOCATION_DISTANCE = 50;
    //intervallo minimo per refrearsi = MILLISECONDI
    private static final int LOCATION_INTERVAL = 30000;
    /**
     * Two listeners are built, but AvviaGPS registers only index 1 (built with the network
     * provider name), and it registers it on the GPS provider. ChiudiGps removes both.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
    /**
     * Written only by ImpostaPressioneOld.
     */
    private static  float pressioneOld=0;

    private static final String TAG = "MyHourlyWorker";
    /**
     * Values parsed from the OpenWeatherMap XML by ProcessaDatiMeteoOW. Being static, they keep
     * the last parsed values when a later download is skipped.
     */
    public static String Temperatura_OW = "",Umidita_OW = "", Vento_OW = "", Pressione_OW = "", Icona_OW="";
    /**
     * Values parsed from the met.no forecast XML by ProcessaDatiMeteoForecast.
     */
    public static String Altitudine_Forecast = "", Temperatura_Forecast = "",Umidita_Forecast = "", Vento_Forecast = "", Pressione_Forecast = "", PercNuvolosita_Forecast = "", StatoMeteo_Forecast = "";
    /**
     * MeteoMigliore is set by the OpenWeatherMap thread when its pressure is positive; the
     * forecast thread reads it after joining that thread.
     */
    public static boolean MeteoMigliore = false, DatiMeteoFreschi = false, DatiMeteoOW = false;

    /**
     * Raw response bodies with line breaks removed; each download overwrites its own body before
     * the matching Processa method parses it.
     */
    private static String htmlCodeMeteoForecast ="", htmlCodeMeteoOW ="";
    /**
     * ScaricaMeteoCheck starts this thread before the forecast thread so that the join in
     * ThreadScaricamentoMeteo has a started thread to wait on.
     */
    private Thread threadMeteoOW = null; // il thread di OpenWeatherMap, atteso da quello delle previsioni

    public MyHourlyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Stored statically so that static helpers and later callbacks can reach preferences
        // without an instance.
        contesto = context;
    }

    /**
     * Accepts a fix only when its accuracy is 250 m or better. A fix at 300 m is ignored and the
     * listeners stay registered until a better fix arrives or ChiudiGps runs.
     */
    private void AnalizzaDatiGPS(Location location){
        if(location.getAccuracy()<=250){
            latitudine = location.getLatitude();
            longitudine = location.getLongitude();
            Log.e("LISTNER GPS", "Cambio posizione Lat:"+latitudine+" Lon:"+longitudine);

            //salvo ultima posizione
            SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(""+latitudine, ""+longitudine));
            // Stored as "T:<fix time in ms>#LA:<lat>#LO:<lon>".
            String dati = "T:"+location.getTime()+"#LA:"+location.getLatitude()+"#LO:"+location.getLongitude();

            // aggiorno eventuale mappa
            ThreadScaricamentoAltitudineInMappa(location.getLatitude(), location.getLongitude());
            //scarico anche il meteo
            ScaricaMeteoCheck();
            SalvaImpostazioni("DATI", dati);
            // Unregisters after the first accepted fix, so each run stores at most one accepted
            // position.
            ChiudiGps(); //posizione presa: termino il servizio del gps
        }
        AltutidinePrelevata=true;
    }




    /**
     * Returns the stored string, or "" when the key is missing or the lookup throws.
     */
    public static String CaricaImpostazioni(String key){
        try{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contesto);
            return (settings.getString(key, ""));
        }catch(Exception err){

        }
        return "";
    }

    /**
     * Returns -100 when the key is missing and 0 when the lookup throws, for example when the key
     * holds a non-float value.
     */
    public static float CaricaImpostazioniFloat(String key){
        try{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contesto);
            return (settings.getFloat(key, -100));
        }catch(Exception err){

        }
        return 0;
    }

    /**
     * Compares the latest reading in UltimaPressioneRilevata with the pressure half of Service1h
     * ("minutes#pressure", the slot that just closed). Example: current 1012.35 and old 1012.50
     * give a diff of -0.15, so a drop notification is sent; a diff of -0.05 sends nothing.
     */
    private void ControllaCaloPressione() {

        String ultimaPressioneRilevata = CaricaImpostazioni("UltimaPressioneRilevata");
        Log.e("ControllaCaloPressione WORK", "UltimaPressione="+ultimaPressioneRilevata);

        if (ultimaPressioneRilevata == null) {
            return;
        }

        double currentPressure = Uty.ConvertToDouble(ultimaPressioneRilevata);

        if (currentPressure<=0) {
            return;
        }

        Log.e("ControllaCaloPressione WORK", "currentPressure="+String.format("%.2f", currentPressure));


        String service1h = CaricaImpostazioni("Service1h");

        // Service1h must hold exactly one separator so that its second field is the old pressure.
        if (service1h == null || !service1h.contains("#")) {
            return;
        }

        String[] split = service1h.split("#");

        if (split.length != 2) {
            return;
        }

        // le info salvate
        double oldPressure = Uty.ConvertToDouble(split[1]);
        if (oldPressure<=0) {
            return;
        }

        Log.e("ControllaCaloPressione WORK", "oldPressure="+String.format("%.2f", oldPressure));

        // valutazione pressione
        double diff = (currentPressure - oldPressure);


        // Both thresholds are inclusive, so a change of exactly 0.1 either way notifies.
        if (diff <= -0.1) {
            sendDropNotification (-1,currentPressure, oldPressure);
        }

        if (diff >= 0.1) {
            sendDropNotification (1,currentPressure, oldPressure);
        }
    }


    /**
     * Turns the rank change from isMeteoVariazioneNotevole into a notification: -1 means worse, 1
     * means better, 0 shows nothing. The emoji is picked for the current icon.
     */
    private void ControllaVariazioneDrasticaMeteo(String iconaMeteo) {
        Log.e("ControllaCaloPressione WORK", "ControllaVariazioneDrasticaMeteo()");
        int variazioneMeteo=isMeteoVariazioneNotevole(iconaMeteo);
        String simboloMeteo = getSimboloMeteo(iconaMeteo);

        if (variazioneMeteo <= -1) {
            sendDropNotificationIcona (-1, simboloMeteo);
        }
        if (variazioneMeteo >= 1) {
            sendDropNotificationIcona (1, simboloMeteo);
        }
    }
    /**
     * Scans the 24-slot history from the newest slot (index 23) to the oldest and takes the first
     * positive value that differs from pressioneNow by more than 1. Example: now 1013 with slots
     * 23, 22, 21 = 1012.5, 1013.4, 1011.8 stops at 1011.8. If no slot qualifies, it takes the
     * positive slot farthest from pressioneNow.
     */
    private void ImpostaPressioneOld(float pressioneNow){
        float max = 0;
        pressioneOld = 0;
        String STORICO = CaricaImpostazioni("ServiceStorico");
        float temp = 0;

        if(STORICO.contains("#")){
            String [] storicoSingolo = STORICO.split("#");
            if(storicoSingolo.length == 24){
                for(int i=23; i>=0;i--){
                    temp = (float) Uty.ConvertToDouble(storicoSingolo[i]);
                    if(temp > 0 && Math.abs(pressioneNow-temp) > 1){
                        pressioneOld = temp;
                        break;
                    }
                    // Each slot seeds max while max is still 0, so leading zero slots (unfilled
                    // history) keep reseeding it until a real value appears.
                    if(max == 0)
                        max = temp;
                    if(Math.abs(pressioneNow-temp) >Math.abs(pressioneNow-max) && temp>0)
                        max = temp;
                }
            }
        }
        //se non trovato la metto uguale al max
        if(pressioneOld == 0)
            pressioneOld = max;
    }


    /**
     * Shifts the 24-slot history one place toward index 0, dropping the oldest, and puts the given
     * value in slot 23. Example: "a#b#...#x" becomes "b#...#x#new". A history without exactly 24
     * fields is left untouched.
     */
    public static void ProcessaStorico(String dataOldService1h) {
        String STORICO = CaricaImpostazioni("ServiceStorico");

        if (!STORICO.contains("#")) {
            return;
        }

        String[] storicoSingolo = STORICO.split("#");
        if (storicoSingolo.length != 24) {
            return;
        }

        // shift dello storico del giorno
        for (int i = 0; i < 23; i++) {
            storicoSingolo[i] = storicoSingolo[i + 1];
        }

        storicoSingolo[storicoSingolo.length - 1] = dataOldService1h;

        String temp = "";

        // Joins the fields back with '#' so the string splits into 24 fields again next time.
        for (int i = 0; i < 24; i++) {
            if (i == 0) {
                temp += storicoSingolo[i] + "";
            } else {
                temp +=  "#" + storicoSingolo[i];
            }
        }
        SalvaImpostazioni("ServiceStorico", temp);
        Log.e("GIANNI", "PROCESSA STORICO dati=" + temp);
    }


    public static void SalvaImpostazioni(String key, String contenuto){
        try{
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contesto);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, contenuto);
            // commit writes synchronously; any failure is swallowed, so callers cannot tell
            // whether the value was saved.
            editor.commit();
        }catch(Exception err){

        }
    }

    public static void SalvaImpostazioniFloat(String key, float contenuto){
        try{
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contesto);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(key, contenuto);
            editor.commit();
        }catch(Exception err){

        }
    }

    /**
     * Runs the network elevation lookup off the calling thread. It saves the position as "lat#lon"
     * and the elevation cut to an int, so 123.9 is stored as 123.0 and a failed lookup stores
     * -100.
     */
    public static void ThreadScaricamentoAltitudineInMappa(final double latitudineL, final double longitudineL){
        //scarico i dettagli dell'altitudine di partenza
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    int ALT = (int) getElevationFromFreeElevation(latitudineL, longitudineL);
                    SalvaImpostazioni("UltimaPosizioneService",  "" + latitudineL + "#" +  longitudineL);
                    SalvaImpostazioniFloat("AltitudineService", ALT);
                } catch (Exception ignored) {

                }


            }
        }).start();
    }



    /**
     * Reads the whole response, finds the ,"elevation key, skips the key plus two characters (the
     * closing quote and the colon) and keeps the text up to the next '}'. Example:
     * ...,"elevation":123.4}... gives "123.4". It returns -100 when the key is absent or any step
     * throws.
     */
    private static double getElevationFromFreeElevation(double latitude,double longitude) {

        double ret=-100;

        try{
            String dataUrl ="https://elevation-api.io/api/elevation";

            dataUrl = dataUrl+ "?points=("+latitude + ","+longitude+")";


            URL url = new URL(dataUrl);
            URLConnection urlConnection = url.openConnection();

            // Both timeouts are 25 s, and this runs only on background threads.
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line="", risultato = "";
            try {
                while ((line = reader.readLine()) != null)
                {
                    risultato+=line;
                }
            } finally {
                reader.close(); // chiuso anche se la lettura fallisce
            }

            if(risultato.indexOf(",\"elevation") == -1)
                return -100;  // altitudine non trovata

            risultato = risultato.substring(risultato.indexOf(",\"elevation") + (",\"elevation").length() +2);
            risultato = risultato.substring(0, risultato.indexOf("}"));

            ret = Uty.ConvertToDouble(risultato);


        }
        catch (Exception err)
        {}

        return ret;
    }

    /**
     * Maps an icon code or word to a severity rank where a higher number means worse weather; null
     * and unknown values count as 1. The checks run in order and the first substring that matches
     * wins, so two-digit codes are tested before the words.
     */
    private static int getMeteoRank(String icona) {
        if (icona == null)
            return 1;

        if (icona.contains("01")) return 0; // Sole
        if (icona.contains("02")) return 1; // Poche nuvole
        if (icona.contains("03")) return 2; // Variabile
        if (icona.contains("04")) return 2; // Nuvole
        if (icona.contains("09")) return 3; // Pioggia
        if (icona.contains("10")) return 3; // Pioggia
        if (icona.contains("11")) return 4; // Temporale
        if (icona.contains("13")) return 5; // Neve
        if (icona.contains("50")) return 6; // Foschia

        if (icona.contains("Sun")) return 0; // Sole
        if (icona.contains("Cloud")) return 2; // Nuvole (uniforme con 04/03)
        if (icona.contains("Rain")) return 3;  // Pioggia (uniforme con 09/10)
        if (icona.contains("Snow")) return 5; // Neve
        if (icona.contains("Storm")) return 4; // Temporale

        return 1; // Default
    }

    /**
     * The result ranges from min up to max - 1; getRandom(20, 90) yields 20 to 89. nextInt
     * requires max to be greater than min.
     */
    public static int getRandom(int min, int max) {
        Random random = new Random();
        return random.nextInt(max-min)+min;
    }

    /**
     * Picks an emoji for an icon code or word. Night is decided by isNotte from the TramontoAlba
     * value read through Home. Codes 01 and 02 change with day or night; the other codes ignore
     * it. Words are then matched, and anything left over gets the day or night fallback.
     */
    public static String getSimboloMeteo(String stato)
    {
        String sole_ERBA = "\uD83C\uDF24\uFE0F";
        String sole = "\u2600\uFE0F";
        String sole_NUV = "\uD83C\uDF24\uFE0F";
        String luna = "\uD83C\uDF19";
        String nuvola = "\u2601\uFE0F";
        String pioggia = "\uD83C\uDF27\uFE0F";
        String neve= "\u2744\uFE0F";
        String pioggia_FULMINI = "\uD83C\uDF29\uFE0F";
        String nebbia = "\uD83C\uDF2B\uFE0F";
        boolean isNotte=false;

        String tramontoAlba = Home.CaricaImpostazioni("TramontoAlba");
        if(tramontoAlba!=null && tramontoAlba.length() > 3){
            isNotte = isNotte(tramontoAlba);  // è notte ?
        }

        if(stato!=null && stato.length()>=2){
            // The night checks come first, so at night 01 gives the moon and 02 gives a plain
            // cloud rather than sun with cloud.
            if(stato.contains("01") && isNotte)
                return luna;
            if(stato.contains("02") && isNotte)
                return nuvola;

            if(stato.contains("01") && !isNotte)
                return sole;
            if(stato.contains("02") && !isNotte)
                return sole_NUV;

            if(stato.contains("03"))
                return nuvola;

            if(stato.contains("04"))
                return nuvola;
            if(stato.contains("09"))
                return pioggia;
            if(stato.contains("10"))
                return pioggia;
            if(stato.contains("11"))
                return pioggia_FULMINI;
            if(stato.contains("13"))
                return neve;
            if(stato.contains("50"))
                return nebbia;
        }

        // "Sun" and "Cloud" must match the whole string, while "Rain" and "Snow" only need to
        // appear in it.
        if(stato.equals("Sun") && !isNotte)
            return sole;
        if(stato.equals("Sun") && isNotte)
            return luna;

        if(stato.equals("Cloud"))
            return nuvola;

        if(stato.contains("Rain"))
            return pioggia;

        if(stato.contains("Snow"))
            return neve;

        if(!isNotte)
            return sole_ERBA;

        return luna;
    }
    /**
     * Picks one of five fixed labels with equal chance. CaricaMeteoForecast saves the result once
     * and sends it as the User-Agent on every later forecast request.
     */
    public static String getTokenHeaderForecast(){
        int randomNum = new Random().nextInt(5); //Genera un numero tra 0 (incluso) e 5 (escluso)
        if(randomNum==0)
            return "Barometer App";
        else if(randomNum==1)
            return "App Meteo live";
        else if(randomNum==2)
            return "BAR Pressione";
        else if(randomNum==3)
            return "barometer website";
        else if(randomNum==4)
            return "barometro fore";
        else
            return "Barometer free";
    }
    /**
     * Cuts the body at the first occurrence of tag, then takes the text after the first campo="
     * that follows it, up to the next quote. Example: tag "pressure" and campo "value" on
     * <pressure unit="hPa" value="1012.3"/> skip campo.length()+2 characters (value=") and return
     * "1012.3". A body shorter than 50 characters returns "".
     */
    public static String getValueFromTag(String htmlCode, String tag, String campo) {

        String valore = "";

        if (htmlCode == "" || htmlCode.length() < 50)
            return "";

        htmlCode = htmlCode.substring(htmlCode.indexOf(tag), htmlCode.length());
        valore = htmlCode.substring(htmlCode.indexOf(campo + "=") + (campo.length() + 2), htmlCode.length());
        valore = valore.substring(0, valore.indexOf("\""));

        return valore;
    }

    /**
     * Created lazily so that repeated calls reuse the same manager, which ChiudiGps also needs in
     * order to remove listeners.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Keeps a baseline "minutes#icon" in IconaMeteo_OLD. The first call only stores it and returns
     * 0. Later calls compare ranks against the stored icon and return -1 for worse or 1 for
     * better. Example: old "01d" (rank 0) against now "10d" (rank 3) gives -1.
     */
    private static int isMeteoVariazioneNotevole(String iconaMeteoNow) {

        String storico = CaricaImpostazioni("IconaMeteo_OLD");

        if (storico == null || !storico.contains("#")) {
            String data_icona = Integer.parseInt(Uty.getTimeTotaleMinuti()) + "#" + iconaMeteoNow;
            SalvaImpostazioni("IconaMeteo_OLD", data_icona);
            return 0;
        }

        String[] split = storico.split("#");
        String iconaMeteoOld = "";

        // A malformed baseline leaves the old icon as "", which ranks as 1.
        if (split.length == 2) {
            String data_old = split[0];
            iconaMeteoOld = split[1];
            if (iconaMeteoOld == null || iconaMeteoOld.length() < 2) {
                iconaMeteoOld = "";
            }
        }


        if (iconaMeteoNow == null || iconaMeteoOld == null) {
            return 0;
        }

        // Ottieni i rank per confronto
        int rankOld = getMeteoRank(iconaMeteoOld);
        int rankNuovo = getMeteoRank(iconaMeteoNow);

        // Verifica intervallo temporale
        long timenow = Integer.parseInt(Uty.getTimeTotaleMinuti());
        String time_old = "";

        try {
            time_old = CaricaImpostazioni("TempoCheck2h_variazione");
            // A missing timestamp counts as 0, so the first check after seeding refreshes the
            // baseline right away.
            long time_old_long = (time_old == null || time_old == "" || time_old.length() <= 0)
                    ? 0
                    : Integer.parseInt(time_old);

            if (timenow - time_old_long >= 120) {
                String data_icona = timenow + "#" + iconaMeteoNow;
                SalvaImpostazioni("IconaMeteo_OLD", data_icona);
                SalvaImpostazioni("TempoCheck2h_variazione", "" + timenow);
            }
        } catch (Exception err) {
            Log.e("ERRORE", "isMeteoVariazioneNotevole()");
        }

        // Rileva variazioni
        if (rankNuovo > rankOld) {
            return -1; // Peggioramento
        } else if (rankNuovo < rankOld) {
            return 1; // Miglioramento
        } else {
            return 0; // Nessuna variazione
        }
    }


    /**
     * Expects "HH:mm-HH:mm" with sunset first and sunrise second, and compares both with the
     * current time of day in UTC. Example: "18:30-06:15" gives 1110 and 375 minutes; at 22:00 UTC
     * (1320) it is night, at 12:00 (720) it is not. Any malformed part returns false.
     */
    public static boolean isNotte(String tramontoAlba){

        if(tramontoAlba==null || tramontoAlba=="" || tramontoAlba.length() < 3)
            return false;

        if(tramontoAlba.contains("-") == false){
            return false;
        }

        String [] splitTempi = tramontoAlba.split("-");

        if(splitTempi.length != 2)
            return false;

        String [] temp = splitTempi[0].split(":"); // tramonto
        if(temp.length != 2)
            return false;

        int minTempoTramonto = Uty.ConvertToInt32(temp[0])*60 + Uty.ConvertToInt32(temp[1]);


        temp = splitTempi[1].split(":"); // alba
        if(temp.length != 2)
            return false;

        int minTempoAlba = Uty.ConvertToInt32(temp[0]) *60 + Uty.ConvertToInt32(temp[1]);


        Date dt = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        // The current time is formatted in UTC, so the stored times are only compared correctly if
        // they are UTC too.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String oraAttuale = df.format(dt);
        //converto in minuti
        temp = oraAttuale.split(":");  // separo ore e minuti
        if(temp.length != 2)
            return false;

        int MIN_NOW = Uty.ConvertToInt32(temp[0])*60 + Uty.ConvertToInt32(temp[1]);

        // Night is either after sunset or before sunrise, which covers the span across midnight
        // without wrapping.
        if(MIN_NOW > minTempoTramonto || MIN_NOW<minTempoAlba){
            //è notte
            return true;
        }
        return false;
    }

    /**
     * Shows a rise or drop notification with the absolute pressure change formatted by Uty. Any
     * tipoVariazione other than -1 or 1 leaves the title and body empty.
     */
    private void sendDropNotification(int tipoVariazione, double currentPressure, double oldPressure) {

        String variazione = Uty.PressioneFormatVariazionePerNotifica(Math.abs(currentPressure - oldPressure));

        String titolo = "";
        String corpo = "";

        if (tipoVariazione == -1) {
            titolo = getApplicationContext().getString(R.string.Notif_TempoPeggiora);
            corpo = getApplicationContext().getString(R.string.Notif_PressioneScesa_val, variazione);
        }
        else if (tipoVariazione == 1) {
            titolo = getApplicationContext().getString(R.string.Notif_TempoMigliora);
            corpo = getApplicationContext().getString(R.string.Notif_PressioneSale_val, variazione);
        }


        // intent da eseguire se premuto la notifica
        Intent intent = new Intent(getApplicationContext(), MainPage.class);
        // Tapping the notification opens MainPage in a fresh task, replacing whatever task was
        // there.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Configurazione della notifica
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "pressure_alert")
                .setSmallIcon(R.drawable.widget_icon_b)
                .setContentTitle(titolo)
                .setContentText(corpo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);


        // Without POST_NOTIFICATIONS granted, the notification is built but never shown.
        if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Mostra la notifica
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Id 1001 is shared with sendDropNotificationIcona, so a newer pressure or icon
        // notification replaces the older one.
        notificationManager.notify(1001, builder.build());
    }

    /**
     * Same delivery as sendDropNotification, but the body is the weather emoji followed by the
     * fixed rise or drop text.
     */
    private void sendDropNotificationIcona(int tipoVariazione, String simboloMeteo) {
        String titolo = "";
        String corpo = "";

        if (tipoVariazione == -1) {
            titolo = getApplicationContext().getString(R.string.Notif_TempoPeggiora);
            corpo = simboloMeteo + " " + getApplicationContext().getString(R.string.Notif_PressioneScesa);
        } else if (tipoVariazione == 1) {
            titolo = getApplicationContext().getString(R.string.Notif_TempoMigliora);
            corpo = simboloMeteo + " " + getApplicationContext().getString(R.string.Notif_PressioneSale);
        }

        // intent da eseguire se premuto la notifica
        Intent intent = new Intent(getApplicationContext(), MainPage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Configurazione della notifica
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "pressure_alert")
                .setSmallIcon(R.drawable.widget_icon_b)
                .setContentTitle(titolo)
                .setContentText(corpo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);


        if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Mostra la notifica
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(1001, builder.build());
    }

    /**
     * ServiceNow holds "minutes#pressure" for the current slot. The first call stores it and seeds
     * a 24-zero history. Later calls roll over only when at least
     * Uty.TempoCheckValutazionePerIstogramma minutes have passed: the old slot is copied to
     * Service1h, its pressure is pushed into the history, the new value opens a new slot and
     * ControllaCaloPressione notifies the change against that previous hour.
     * UltimaPressioneRilevata is written on every call, even when nothing rolls.
     */
    public void AnalizzaEMemorizzaPressione(double pressioneNow)
    {
        Log.e(TAG, "AnalizzaEMemorizzaPressione:"+pressioneNow);

        // Saved before any early return, so ControllaCaloPressione always compares against the
        // newest reading, not the offset slot value.
        SalvaImpostazioni("UltimaPressioneRilevata", ""+ pressioneNow);

        // analizzo lo storico
        String STORICO_NOW = CaricaImpostazioni("ServiceNow");
        if(STORICO_NOW.contains("#") == false)
        {
            //prima volta
            SalvaImpostazioni("ServiceNow", Uty.getTimeTotaleMinuti() +"#"+pressioneNow);
            // Exactly 24 fields are needed, because ProcessaStorico ignores any history of another
            // length.
            SalvaImpostazioni("ServiceStorico", "0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0");
            Log.e(TAG, "inizializzo ServiceStorico 0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0");
            ChiudiGps(); //termino il servizio del gps
            return; // esco
        }




        String[] dati = STORICO_NOW.split("#");
        // Anything other than "minutes#pressure" stops processing, and the GPS listeners stay
        // registered.
        if(dati.length != 2)
            return;


        long tempoNow = Uty.ConvertToLong(dati[0]);
        long tempo_attuale = Uty.ConvertToLong(Uty.getTimeTotaleMinuti());


        // VALUTAZIONE DA FARE OGNI X ORE (TEMPO: Uty.TempoCheckValutazionePerIstogramma)
        if ((tempo_attuale-tempoNow)<Uty.TempoCheckValutazionePerIstogramma)
        {
            //non ancora passato un'ora
            Log.e(TAG, "Non è passata un'ora ("+(tempo_attuale-tempoNow)+")>="+Uty.TempoCheckValutazionePerIstogramma);
            ChiudiGps(); //termino il servizio del gps
            return; // esco
        }

        // è passato un'ora  (per ottenere l'istogramma in una valutazione di 1h)
        SalvaImpostazioni("Service1h", STORICO_NOW);

        // senza sensore di pressione aggiungo un piccolo scostamento casuale (0.20 - 0.89 hPa)
        int pressioneCentesimi = (int) (pressioneNow * 100);
        // Example: 1012.3456 truncates to 101234 hundredths. Without a sensor, an offset such as
        // 45 gives 1012.79; with a sensor it stays 1012.34.
        float pressioneSalvata = (!isPressioneSensoreEnabled ? pressioneCentesimi + getRandom(20, 90) : pressioneCentesimi) / 100.0F;

        // salvo la nuova pressione + tempo
        SalvaImpostazioni("ServiceNow", Uty.getTimeTotaleMinuti() + "#" + pressioneSalvata);

        // processo lo storico inserendo il valore precedente
        ProcessaStorico(dati[1]);

        // notifica se la pressione e' salita o scesa rispetto all'ora precedente (Service1h)
        ControllaCaloPressione();

        Log.e("Salvataggio 1h=", "" + STORICO_NOW);

        ChiudiGps(); //termino il servizio del gps
    }


    /**
     * Repeats the pressure sensor setup from doWork, then requests location updates only when
     * location permissions are granted. Updates come at most every 30 s and only after at least 50
     * m of movement.
     */
    public void AvviaGPS(){
                sensorManager = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

                if (sensor != null && sensor.getName().length() > 3){
                    isPressioneSensoreEnabled = true;
                }
                else{
                    isPressioneSensoreEnabled = false;
                }

                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                boolean ok=isPermessiGpsOk();
                if(ok==false)
                {
                    Log.e("Worker", "NON HO PERMESSI ACCESS_BACKGROUND_LOCATION !!!!!!!!!!!!!!!!!!!!!!");
                    return;
                }

                initializeLocationManager();
                try {
                    // requestLocationUpdates without a Looper argument needs a thread that has
                    // one, so the request is posted to the main looper. The catch blocks below
                    // only cover posting the request; failures inside run are handled by the inner
                    // catch.
                    Handler handler = new Handler(contesto.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the GPS provider is off, no request is made and no other
                            // provider is tried, so no fix arrives on this run.
                            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                try {
                                    mLocationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                                            mLocationListeners[1]);
                                } catch (SecurityException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                Log.w("GPS", "GPS provider not enabled");
                            }
                        }
                    });

                } catch (SecurityException ex) {
                    Log.i(TAG, "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "network provider does not exist, " + ex.getMessage());
                }

    }

    /**
     * Downloads the met.no classic XML forecast for the given coordinates, then parses it and
     * records the check time. Any failure, including a timeout after 25 s, lands in the catch,
     * which skips parsing and the check time and sets Home.isInternetOK to false.
     */
    public void CaricaMeteoForecast(String latitude, String longitude)
    {
        try{

            String tokenUSED = CaricaImpostazioni("TokenHeaderForecast");
            if(tokenUSED == null || tokenUSED=="" || tokenUSED.length() < 3)
            {
                tokenUSED = getTokenHeaderForecast();
                SalvaImpostazioni("TokenHeaderForecast", tokenUSED);
            }


            String dataUrl ="https://api.met.no/weatherapi/locationforecast/2.0/classic";
            dataUrl = dataUrl+ "?lat="+latitude + "&lon="+longitude;

            URL url = new URL(dataUrl);
            URLConnection urlConnection = url.openConnection();

            urlConnection.setRequestProperty("User-Agent", tokenUSED);
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);


            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line="";
            // Cleared before reading, so a read that fails partway leaves a partial or empty body,
            // and it is not parsed.
            htmlCodeMeteoForecast="";
            try {
                while ((line = reader.readLine()) != null)
                {
                    htmlCodeMeteoForecast = htmlCodeMeteoForecast +line;
                }
            } finally {
                reader.close(); // chiuso anche se la lettura fallisce
            }




            // salvo lo stato del meteo
            ProcessaDatiMeteoForecast();

            // Both downloads write this key, and ScaricaMeteoCheck uses it to space out checks. A
            // failing network therefore leaves the check due on every run.
            SalvaImpostazioni("TempoMeteoCheckService", Uty.getTimeTotaleMinuti());

            return ;

        }
        catch (Exception err)
        {
            err.toString();
            Home.isInternetOK = false;
            return ;
        }
    }

    /**
     * Counts every attempt, but downloads at most once every 120 minutes. Example: last download
     * at minute 1000, called at 1090, returns with nothing fetched; at 1120 it proceeds. When
     * skipped, the static OpenWeatherMap fields keep their earlier values.
     */
    public void CaricaMeteoOW(String latitude, String longitude)
    {
        try{

            int temp = Uty.ConvertToInt32(CaricaImpostazioni("MeteoOW_tentativi"))+1;
            SalvaImpostazioni("MeteoOW_tentativi", ""+temp);
            int ultimoDownloadMeteoOW = Uty.ConvertToInt32(CaricaImpostazioni("UltimoDownloadMeteoOW"));
            int time = Uty.getTimeTotaleMinuti_int();

            if(time - ultimoDownloadMeteoOW <120)  // non scarico se sono passate meno di 2h
                return;

            // salvo ora del download
            SalvaImpostazioni("UltimoDownloadMeteoOW", ""+Uty.getTimeTotaleMinuti_int());

            temp = Uty.ConvertToInt32(CaricaImpostazioni("MeteoOW_chiamate"))+1;
            SalvaImpostazioni("MeteoOW_chiamate",""+temp); // aggiorno qta chiamate


            // The token is cached in preferences; a stored value shorter than two characters is
            // replaced by the one from Uty.
            String token = CaricaImpostazioni("MeteoOW_token");
            if(token=="" || token.length() < 2)
            {
                token = Uty.getTokenOW();
                SalvaImpostazioni("MeteoOW_token", token);
            }

            // Asks for metric units, Italian descriptions and XML, which is the format that
            // getValueFromTag can parse.
            String dataUrl ="https://api.openweathermap.org/data/2.5/weather?lat="+latitude+"&lon="+longitude+"&appid="+token+"&units=metric&lang=it&mode=xml";

            URL url = new URL(dataUrl);
            URLConnection urlConnection = url.openConnection();

            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);


            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line="";
            htmlCodeMeteoOW="";
            try {
                while ((line = reader.readLine()) != null)
                {
                    htmlCodeMeteoOW = htmlCodeMeteoOW +line;
                }
            } finally {
                reader.close(); // chiuso anche se la lettura fallisce
            }




            // salvo lo stato del meteo
            ProcessaDatiMeteoOW();

            SalvaImpostazioni("TempoMeteoCheckService", Uty.getTimeTotaleMinuti());

            return ;

        }
        catch (Exception err)
        {
            err.toString();
            Home.isInternetOK = false;
            return ;
        }
    }

    /**
     * Removes both location listeners when the manager exists; each removal failure is logged and
     * ignored. It is called at the end of every pressure path, so location updates stop once a
     * reading is handled.
     */
    public void ChiudiGps(){

        Log.e(TAG, "ChiudiGps");
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "STOP FOREGROUND");
        }

    }

    /**
     * Takes the first match of each tag from the forecast body into the static fields. It saves
     * "minutes#temp#humidity#pressure#cloudiness#symbol"; altitude and wind are parsed but not
     * saved.
     */
    public void ProcessaDatiMeteoForecast()
    {
        String html = htmlCodeMeteoForecast;

        Altitudine_Forecast = getValueFromTag(html, "<location", "altitude") ;
        Temperatura_Forecast = getValueFromTag(html, "maxTemperature", "value") ;
        Vento_Forecast = getValueFromTag(html, "windSpeed", "mps") ;
        Umidita_Forecast = getValueFromTag(html, "humidity", "value") ;
        Pressione_Forecast = getValueFromTag(html, "pressure", "value") ;
        PercNuvolosita_Forecast = getValueFromTag(html, "cloudiness", "percent");
        StatoMeteo_Forecast = getValueFromTag(html, "symbol", "id");
        DatiMeteoFreschi = true;

        SalvaImpostazioni("StatoMeteoForecast", Uty.getTimeTotaleMinuti() + "#" +
                Temperatura_Forecast + "#" +
                Umidita_Forecast + "#" +
                Pressione_Forecast + "#" +
                PercNuvolosita_Forecast + "#" +
                StatoMeteo_Forecast);


        if(StatoMeteo_Forecast!="") {
            SalvaImpostazioni("IconaMeteoFC", Uty.getTimeTotaleMinuti() + "#" + StatoMeteo_Forecast);
        }

        double pressioneNew = Uty.ConvertToDouble(Pressione_Forecast);

        // The forecast symbol drives change detection only while no OpenWeatherMap icon has been
        // parsed in this process. Otherwise the OpenWeatherMap icon is used in
        // ProcessaDatiMeteoOW.
        if(Icona_OW == "" && StatoMeteo_Forecast!=""){
            SalvaImpostazioni("IconaMeteoFR", Uty.getTimeTotaleMinuti() + "#" + StatoMeteo_Forecast);
            // valuto variazione meteo
            ControllaVariazioneDrasticaMeteo(StatoMeteo_Forecast);
        }


        return ;
    }


    /**
     * Parses the current-weather XML. The combined state is saved only when all four values are
     * present; the icon is saved and checked for change on its own.
     */
    public void ProcessaDatiMeteoOW()
    {
        String html = htmlCodeMeteoOW;

        // The trailing space makes the match require a space after the tag name.
        Temperatura_OW = getValueFromTag(html, "temperature ", "value") ;
        Vento_OW = getValueFromTag(html, "speed", "value") ;
        Umidita_OW = getValueFromTag(html, "humidity", "value") ;
        Pressione_OW = getValueFromTag(html, "pressure", "value") ;
        Icona_OW = getValueFromTag(html, "weather", "icon") ;
        DatiMeteoOW = true;

        String stato = Uty.getTimeTotaleMinuti() + "#" + Temperatura_OW + "#" + Umidita_OW +"#"+Pressione_OW+"#"+Icona_OW;

        if(Temperatura_OW != "" && Umidita_OW != "" && Pressione_OW!="" && Icona_OW != "") {
            SalvaImpostazioni("StatoMeteoOW", stato);
        }

        if(Icona_OW!=""){
            SalvaImpostazioni("IconaMeteoOW", Uty.getTimeTotaleMinuti() + "#" + Icona_OW);

            // valuto variazione meteo
            ControllaVariazioneDrasticaMeteo(Icona_OW);
        }


        return ;
    }

    /**
     * When no position is in memory, it restores one from UltimaPosizioneService ("lat#lon", saved
     * by the elevation thread) or, only if that key has no '#', from UltimaPosizione, which must
     * have three fields. Downloads start only when a position is known and at least
     * Uty.TempoCheckStorico minutes have passed since TempoMeteoCheckService.
     */
    public void ScaricaMeteoCheck(){

        Log.e(TAG, "ScaricaMeteoCheck() lat:"+latitudine+" - lon:"+longitudine);

        if(latitudine==-1 && longitudine == -1){
            String posizioneOld = CaricaImpostazioni("UltimaPosizioneService");

            // carico vecchia posizione
            if(posizioneOld.length() > 0 && posizioneOld.contains("#")) {
                String temp [] = posizioneOld.split("#");
                if(temp.length == 2) {
                    latitudine = Uty.ConvertToDouble(temp[0]);
                    longitudine = Uty.ConvertToDouble(temp[1]);
                    Log.e(TAG, ""+"Conversione da mem riuscita lat:"+latitudine+" - lon:"+longitudine);
                }
            }else{

                // carico dati posizione app
                String POSIZIONE = CaricaImpostazioni("UltimaPosizione");
                if(POSIZIONE!=null && POSIZIONE.length() > 3 ) {
                    String temp[] = POSIZIONE.split("#");
                    if (temp.length == 3) {
                        // tempoOld and tempoNew feed only the log line; an old position is used
                        // however old it is.
                        long tempoOld = Uty.ConvertToLong(temp[2]);  // fuso orario ai minuti
                        long tempoNew = Uty.ConvertToLong(Uty.getTimeTotaleMinuti()); // fuso orario ai minuti
                        latitudine=Uty.ConvertToDouble(temp[0]);
                        longitudine=Uty.ConvertToDouble(temp[1]);
                        Log.e(TAG, "" + "Conversione da mem (APP) riuscita lat:" + latitudine + " - lon:" + longitudine + "  minPassati=" + (tempoNew-tempoOld));
                    }
                } else{
                    Log.e(TAG,"ScaricaMeteoCheck() NESSUN DATO IN MEMORIA");
                }

            }

        }

        // leggo ora ultimo check
        long tempoOld_l = Uty.ConvertToLong(CaricaImpostazioni("TempoMeteoCheckService")); // fuso orario ai minuti
        long tempoNew_l = Uty.ConvertToLong(Uty.getTimeTotaleMinuti()); // fuso orario ai minuti
        if ((tempoNew_l - tempoOld_l) >= Uty.TempoCheckStorico && longitudine!=-1 && latitudine!=-1) {

            // The OpenWeatherMap thread is started first because the forecast thread joins
            // threadMeteoOW.
            ThreadScaricamentoMeteoOW(""+latitudine,""+longitudine);
            ThreadScaricamentoMeteo(""+latitudine,""+longitudine);
            Log.e(TAG, "ScaricamentoMeteo");
        }
    }

    /**
     * Runs the forecast download in parallel with OpenWeatherMap, then waits for that thread
     * before choosing a pressure source. Example: a positive OpenWeatherMap pressure sets
     * MeteoMigliore, so the forecast pressure is not stored. If OpenWeatherMap gave none, a
     * forecast pressure of 1011.2 is stored. Any exception is swallowed.
     */
    public void ThreadScaricamentoMeteo(final String latitudine, final String longitudine){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "ThreadScaricamentoMeteo()");
                    CaricaMeteoForecast(latitudine, longitudine);
                    double pressioneNow = Uty.ConvertToDouble(Pressione_Forecast);

                    SalvaImpostazioni("TemperaturaForecast", ""+Temperatura_Forecast);
                    SalvaImpostazioni("UmiditaForecast", ""+Umidita_Forecast);

                    String isSensorePresenteUI = CaricaImpostazioni("isSensorePressioneService");
                    // "OK" is written only by onSensorChanged, after a sensor reading. Nothing in
                    // this class clears it, so once it is set, both download threads stop storing
                    // pressure.
                    boolean isSensorePresente = isSensorePresenteUI.equals("OK");

                    threadMeteoOW.join(); // MeteoMigliore vale solo a OpenWeatherMap concluso

                    // salvataggio nuovi dati
                    if (pressioneNow > 0 && !isSensorePresente && !MeteoMigliore) {
                        AnalizzaEMemorizzaPressione(pressioneNow);
                        Log.e(TAG, "SALVATO NUOVE INFO METEO temperatura=" + Temperatura_Forecast + "°C   umidita=" + Umidita_Forecast + "%");
                    }


                } catch (Exception err){}
            }
        }).start();
    }

    /**
     * Resets MeteoMigliore before each download so that a stale true does not suppress the
     * forecast pressure. The flag is then set only when the parsed pressure is positive.
     */
    public void ThreadScaricamentoMeteoOW(final String latitude, final String longitude){
        threadMeteoOW = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaricaMeteoOW(latitude, longitude);

                    MeteoMigliore = false;
                    // If CaricaMeteoOW skipped the download, this reads the pressure parsed on an
                    // earlier run in the same process.
                    double pressioneNow = Uty.ConvertToDouble(Pressione_OW);
                    if (pressioneNow > 0) // se positivo il meteo è migliore
                        MeteoMigliore = true;

                    if (Temperatura_OW != "")
                        SalvaImpostazioni("TemperaturaOW", "" + Temperatura_OW);

                    if (Umidita_OW != "")
                        SalvaImpostazioni("UmiditaOW", "" + Umidita_OW);


                    String isSensorePresenteUI = CaricaImpostazioni("isSensorePressioneService");
                    boolean isSensorePresente = isSensorePresenteUI.equals("OK");
                    // salvataggio nuovi dati
                    if (pressioneNow > 0 && !isSensorePresente) {
                        AnalizzaEMemorizzaPressione(pressioneNow);
                        Log.e(TAG, "SALVATO METEO OPENWEATHER!!! temperatura=" + Temperatura_OW + "°C   umidita=" + Umidita_OW + "%");
                    }

                } catch (Exception err){}
            }
        });
        threadMeteoOW.start();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e("WORKER", "Esecuzione periodic worker!");

        // The sensor is set up here and again in AvviaGPS. The reading arrives later through
        // onSensorChanged, after doWork has returned.
        sensorManager = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (sensor != null && sensor.getName().length() > 3){
            isPressioneSensoreEnabled = true;
        }
        else{
            isPressioneSensoreEnabled = false;
        }

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);


        AvviaGPS();

        // Runs right away with the last known or stored position; a fix arriving later calls
        // ScaricaMeteoCheck again from AnalizzaDatiGPS.
        ScaricaMeteoCheck();


        // Success is reported without waiting for the sensor, the location fix or the download
        // threads.
        return Result.success();
    }


    /**
     * Needs both coarse and fine location; from Android 10 (Q) background location is also needed,
     * since the worker runs without a visible activity.
     */
    public boolean isPermessiGpsOk(){
        if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        } else{
            return false;
        }
        return true;
    }

    /**
     * Forwards each fix to AnalizzaDatiGPS and keeps a copy in mLastLocation, which is seeded with
     * the provider name.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider){
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged( Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            // The fix is processed before it is copied, so mLastLocation holds the fix that was
            // just handled.
            AnalizzaDatiGPS(location);
            mLastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider){
        }

        @Override
        public void onProviderEnabled(String provider){
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    /**
     * Converts the raw station reading to sea level with the elevation saved by the elevation
     * thread. A negative altitude, including the -100 stored when the lookup fails or the key is
     * missing, unregisters and returns without storing, so that run gives no sensor reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if(Sensor.TYPE_PRESSURE == event.sensor.getType()){
            // ulteriore conversione delle metriche
            double pressioneNow = event.values[0];

            // A missing key reads as -100, so no reading is stored until the elevation thread has
            // saved a non-negative altitude.
            double altitudine = CaricaImpostazioniFloat("AltitudineService");
            if(altitudine<0) {
                sensorManager.unregisterListener(this);
                return;
            }

            pressioneNow = Uty.PressioneSLM(pressioneNow,(float) altitudine);

            if(pressioneNow>0){
                // Marks that a real sensor supplied the pressure, which makes the download threads
                // skip their own pressure storing.
                SalvaImpostazioni("isSensorePressioneService","OK");
            }

            Log.e(TAG, "cambio pressione:"+pressioneNow);

            //valutazione dati
            AnalizzaEMemorizzaPressione(pressioneNow);

        }

        // Unregisters after the first event, so each run handles at most one sensor reading.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
