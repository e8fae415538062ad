/*
 * Runs as a WorkManager worker that, at most once per 30-minute window, takes one barometric
 * reading, one location fix and up to two weather downloads, and folds the resulting pressure into
 * a 24-slot history kept in the default SharedPreferences. doWork registers a one-shot pressure
 * listener, starts location updates on the main looper through AvviaGPS, then calls
 * ScaricaMeteoCheck, which starts the OpenWeatherMap and api.met.no download threads. Sensor,
 * location and download paths all end in AnalizzaEMemorizzaPressione, which rotates the history
 * through ProcessaStorico once enough time has passed. State is shared through static fields and
 * preference keys that the callbacks and threads keep using after doWork has returned. The
 * OpenWeatherMap thread must be started before the forecast thread, which joins it before deciding
 * whether to store its own pressure.
 */
package barometer.ffz.com.barometer;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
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

import androidx.core.app.ActivityCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Random;

public class WorkerBackground extends Worker implements SensorEventListener {

    /**
     * Assigned by every constructor call and read by all static preference helpers; until a worker
     * has been built those helpers swallow their exception, so saves are lost and loads return
     * their fallback values.
     */
    private static Context contesto;

    /**
     * Minutes added to the current time to form the next allowed run; doWork returns failure
     * without doing anything for any run that starts before that time.
     */
    private static int MinutiLancioWorker = 30;

    private static final String TAG = "WorkerBackground";
    /**
     * Written by the OpenWeatherMap thread: true only when its parsed pressure is positive. The
     * forecast thread reads it after joining that thread and skips its own pressure when it is
     * true.
     */
    public static boolean MeteoMigliore = false;
    /**
     * Output of ImpostaPressioneOld: a reference pressure taken from the history, or 0 when the
     * history gave none.
     */
    private static float pressioneOld=0;

    /**
     * Parsed from the api.met.no reply by ProcessaDatiMeteoForecast; each stays "" until a
     * forecast download succeeds in this process.
     */
    public static String  Altitudine_Forecast="";
    private static boolean AltutidinePrelevata =false;
    public static String Temperatura_Forecast ="";
    public static String Vento_Forecast = "";
    public static String Umidita_Forecast ="";
    public static String Pressione_Forecast="";
    public static String PercNuvolosita_Forecast="";
    public static String StatoMeteo_Forecast="";
    public static boolean DatiMeteoFreschi=false;
    /**
     * Raw body of the last forecast reply, accumulated line by line with no separators, and the
     * only input of ProcessaDatiMeteoForecast.
     */
    private static String htmlCodeMeteoForecast="";

    /**
     * Parsed from the OpenWeatherMap reply by ProcessaDatiMeteoOW; being static, they keep the
     * last download's values across runs in the same process.
     */
    public static String Temperatura_OW ="";
    public static String Vento_OW = "";
    public static String Umidita_OW ="";
    public static String Pressione_OW="";
    public static String Icona_OW="";
    public static boolean DatiMeteoOW=false;
    private static String htmlCodeMeteoOW="";
    /**
     * Set by ThreadScaricamentoMeteoOW; stays null until that method has run once.
     */
    private Thread threadMeteoOW=null; // atteso dal thread delle previsioni prima di MeteoMigliore

    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    /**
     * -1 on both means no position is known in this process, and ScaricaMeteoCheck then restores
     * them from preferences. A fix from one run is reused by later runs while the process lives.
     */
    public static double latitudine=-1;
    public static double longitudine=-1;
    /**
     * True only when a default pressure sensor exists and its name is longer than three
     * characters; when false, AnalizzaEMemorizzaPressione adds a random offset to the stored
     * pressure.
     */
    private static boolean isPressioneSensoreEnabled =false;

    private LocationManager mLocationManager = null;
    /**
     * Location updates are requested at most every 30 seconds and only after a move of 50 metres.
     */
    private static final int LOCATION_INTERVAL = 30 * 1000;
    private static final float LOCATION_DISTANCE = 50;

    /**
     * ChiudiGps removes both entries; AvviaGPS registers only index 1.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Keeps a copy of the latest fix in mLastLocation; the provider name only seeds that initial
     * empty Location, and the disabled, enabled and status callbacks do nothing.
     */
    private class LocationListener implements android.location.LocationListener
    {
        Location mLastLocation;

        public LocationListener(String provider)
        {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.e(TAG, "onLocationChanged: " + location);
            AnalizzaDatiGPS(location);
            mLastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }


    /**
     * Fixes with accuracy worse than 250 m are ignored and leave location updates running, so a
     * later, better fix can still be accepted.
     */
    private void AnalizzaDatiGPS(Location location)
    {
        float gpsAccuracy = location.getAccuracy();

        if (gpsAccuracy<=250)
        {
            latitudine=location.getLatitude();
            longitudine=location.getLongitude();
            Log.e("LISTNER GPS", "Cambio posizione Lat:" + latitudine + " Lon:" + longitudine);
            // The stored position is followed by a background altitude lookup and a weather check,
            // both using the new coordinates; then the GPS is closed.
            SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));

            // Format is T:<fix time in ms>#LA:<latitude>#LO:<longitude>, saved under the DATI key.
            String dati = "T:" + location.getTime() + "#LA:" + location.getLatitude() + "#LO:" + location.getLongitude();
            ThreadScaricamentoAltitudineInMappa(location.getLatitude(), location.getLongitude());
            ScaricaMeteoCheck();
            SalvaImpostazioni("DATI", dati);
            ChiudiGps(); // posizione presa: il GPS non serve piu'
        }

        AltutidinePrelevata =true;
    }


    /**
     * Created lazily once and reused, so ChiudiGps can tell from a null value that updates were
     * never requested.
     */
    private void initializeLocationManager()
    {
        if (mLocationManager == null)
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Keeps ServiceNow as "<minutes>#<pressure>". On the first call it seeds ServiceNow and a
     * 24-zero ServiceStorico. Later calls do nothing until Uty.TempoCheckValutazionePerIstogramma
     * minutes have passed since the stored time; then the old pair goes to Service1h, the new
     * pressure replaces it, and the old pressure is pushed into the history.
     * UltimaPressioneRilevata always receives the raw value.
     */
    public void AnalizzaEMemorizzaPressione(double pressione)
    {
        Log.e(TAG, "AnalizzaEMemorizzaPressione:" + pressione);
        SalvaImpostazioni("UltimaPressioneRilevata", pressione+"");

        String dati=CaricaImpostazioni("ServiceNow");
        if (dati.contains("#"))
        {
            String[] parti=dati.split("#");
            // A ServiceNow value without exactly two parts returns here, before ChiudiGps, leaving
            // the stored value unchanged.
            if (parti.length!=2)
                return;

            long dataO= Uty.ConvertToLong(parti[0]);
            long tempoAttuale= Uty.ConvertToLong(Uty.getTimeTotaleMinuti());
            long tempoPassato=tempoAttuale-dataO;
            // Example: ServiceNow "1000#1012.5", now 1060 minutes and a threshold of 60 give 60 >=
            // 60, so 1012.5 enters the history and the new value is stamped 1060.
            if (tempoPassato>= Uty.TempoCheckValutazionePerIstogramma) {
                SalvaImpostazioni("Service1h", dati); //scrivo il valore su 1h
                int pressioneCent=(int)(pressione*100);
                // Without a usable sensor a random 20 to 89 hundredths is added: 1013.25 becomes
                // 101325, plus 50 gives 101375, stored as 1013.75.
                float pressioneNuova=(!isPressioneSensoreEnabled ? pressioneCent + getRandom(20, 90) : pressioneCent) / 100.0F;
                SalvaImpostazioni("ServiceNow", Uty.getTimeTotaleMinuti() + "#" + pressioneNuova);
                // The history receives the previous window's pressure, parti[1], not the value
                // just measured.
                ProcessaStorico(parti[1]);

                Log.e("Salvataggio 1h=" , "" + dati);
            }
            else
            {
                Log.e(TAG, "Non è passata un'ora (" + tempoPassato + ")>=" + Uty.TempoCheckValutazionePerIstogramma);
            }
        }
        else
        {
            SalvaImpostazioni("ServiceNow", Uty.getTimeTotaleMinuti() + "#" + pressione);
            SalvaImpostazioni("ServiceStorico", "0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0");
            Log.e(TAG, "inizializzo ServiceStorico 0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0");
        }

        ChiudiGps();
    }


    /**
     * Runs on its own thread because the HTTP call can block up to 50 s; any failure is swallowed
     * and nothing further is saved.
     */
    public static void ThreadScaricamentoAltitudineInMappa(final double latitudineL, final double longitudineL)
    {
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    double altitudineL = getElevationFromFreeElevation(latitudineL, longitudineL); //api di scarico
                    SalvaImpostazioni("UltimaPosizioneService", latitudineL + "#" + longitudineL);
                    // The elevation is truncated to whole metres (123.7 becomes 123) and stored as
                    // a float; a failed lookup stores -100, which onSensorChanged treats as
                    // unknown altitude.
                    SalvaImpostazioniFloat("AltitudineService", (int) altitudineL);
                }
                catch (Exception e)
                {
                }
            }
        }).start();
    }


    /**
     * Returns -100 when the connection, read or parse fails, or when the reply has no ,"elevation
     * key.
     */
    private static double getElevationFromFreeElevation(double latitude, double longitude) {
        double elevationValue=-100;

        try
        {
            String urlStr = "https://elevation-api.io/api/elevation?points=(" + latitude + "," + longitude + ")";

            URL url = new URL(urlStr);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(25 * 1000);
            con.setReadTimeout(25 * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String inputLine;
            String responseString="";
            try {
                while ((inputLine = reader.readLine()) != null) {
                    responseString+=inputLine;
                }
            } finally {
                reader.close(); // chiuso anche se la lettura fallisce
            }

            //estrae il valore che segue ,"elevation": fino alla }
            if (responseString.indexOf(",\"elevation") != -1) {
                // Skips the key plus the two characters after it, quote and colon: in
                // ,"elevation":123.4} the remainder is 123.4}, and the text before the first } is
                // converted.
                responseString = responseString.substring(responseString.indexOf(",\"elevation") + (",\"elevation".length()+2), responseString.length());
                elevationValue = Uty.ConvertToDouble(responseString.substring(0, responseString.indexOf("}")));
            }
        }
        catch (Exception e) {
        }

        return elevationValue;
    }


    /**
     * Returns a value from min up to max-1; nextInt needs max greater than min or it throws.
     */
    public static int getRandom(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min)) + min;
    }


    /**
     * commit writes synchronously, so a value saved here is visible to the next load on any
     * thread; any exception is swallowed.
     */
    public static void SalvaImpostazioni(String tag, String dati) {

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contesto);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(tag, dati);
            editor.commit();

        } catch (Exception e) {
        }
        ;
    }


    public static void SalvaImpostazioniFloat(String tag, float dati) {

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contesto);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(tag, dati);
            editor.commit();

        } catch (Exception e) {
        }
        ;
    }


    /**
     * Returns "" both when the key is missing and when the read fails, so callers treat "" as no
     * data.
     */
    public static String CaricaImpostazioni(String tag) {
        String dato = "";

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contesto);
            dato = settings.getString(tag, "");
        } catch (Exception e) {
        }
        ;

        return dato;
    }


    /**
     * Returns -100 for a missing key, which callers test as not set, and 0 when the read throws,
     * for example when the key holds a string.
     */
    public static float CaricaImpostazioniFloat(String tag) {
        float dato = 0;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contesto);
            dato = settings.getFloat(tag, -100);
        } catch (Exception e) {
        }
        ;

        return dato;
    }


    /**
     * Runs before doWork, so the static preference helpers have a context for this run.
     */
    public WorkerBackground(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        contesto=context;
    }

    @Override
    public void onAccuracyChanged(Sensor sensore, int rateo) {

    }

    /**
     * Handles a single reading: every path removes the listener, so later events are not
     * processed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {
            double pressione = event.values[0];
            // A missing altitude reads as the -100 default, and a failed download also stores
            // -100. Either way the sensor value is ignored until a non-negative altitude is saved,
            // so negative real elevations are ignored too. The listener is removed all the same.
            double altitudine=CaricaImpostazioniFloat("AltitudineService");
            if (altitudine<0) {
                sensorManager.unregisterListener(this);
                return;
            }

            // The raw sensor value is combined with the stored altitude through Uty.PressioneSLM
            // before being stored.
            pressione = Uty.PressioneSLM(pressione, (float) altitudine);
            // Once this flag is OK, both download threads stop feeding network pressures into the
            // history, leaving the sensor as the only source.
            if (pressione>0)
                SalvaImpostazioni("isSensorePressioneService","OK");
            Log.e(TAG, "cambio pressione:" + pressione);
            AnalizzaEMemorizzaPressione(pressione);
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }


    /**
     * Scans the history from newest to oldest and takes the first positive entry more than 1 away
     * from the new pressure. Example: new 1013, newest 1013.2 then 1012 then 1010 returns 1010.
     * When no entry differs by more than 1, the farthest positive entry is used instead.
     */
    private void ImpostaPressioneOld(float pressioneNuova)
    {
        pressioneOld=0;
        float pressionePiuDistante=0;
        String pressioni=CaricaImpostazioni("ServiceStorico");
        if (pressioni.contains("#"))
        {
            String[] vettore=pressioni.split("#");
            if (vettore.length==24) {

                float press = 0;
                for (int aa = 23; aa >= 0; aa--)
                {
                    press = (float) Uty.ConvertToDouble(vettore[aa]);

                    if (press>0)
                        if (Math.abs(pressioneNuova - press)>1){
                            pressioneOld=press;
                            break;
                        }

                    if (pressionePiuDistante==0)
                        pressionePiuDistante=press;

                    if (Math.abs(pressioneNuova - press)>Math.abs(pressioneNuova - pressionePiuDistante) && press>0)
                        pressionePiuDistante=press;
                }
            }
        }

        if (pressioneOld==0 )
            pressioneOld=pressionePiuDistante;
    }


    /**
     * Shifts the 24 slots left by one and writes the new value into the last slot: "a#b#...#x"
     * becomes "b#...#x#ultimo". A history without exactly 24 parts is left as is.
     */
    public static void ProcessaStorico(String ultimo)
    {
        String dati=CaricaImpostazioni("ServiceStorico");
        if (dati.contains("#"))
        {
            String[] storicoSingolo=dati.split("#");
            if (storicoSingolo.length==24) {
                for (int aa = 0; aa < 23; aa++) {
                    storicoSingolo[aa] = storicoSingolo[aa + 1];
                }
            }
            else
                return;

            storicoSingolo[23]=ultimo;

            dati="";
            for (int aa=0;aa<24;aa++)
            {
                if (aa==0)
                    dati+=storicoSingolo[aa];
                else
                    dati+="#"+storicoSingolo[aa];
            }

            SalvaImpostazioni("ServiceStorico", dati);
            Log.e("STORICO_DBG", "PROCESSA STORICO dati=" + dati);
        }
    }


    /**
     * Coarse and fine location are both required, plus background location from Android 10 (API
     * 29) on.
     */
    public boolean isPermessiGpsOk() {
        if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads the api.met.no forecast for the position, parses it and stamps
     * TempoMeteoCheckService only on success.
     */
    public void CaricaMeteoForecast(String lat, String lon)
    {
        try{
            String token=CaricaImpostazioni("TokenHeaderForecast");
            // A stored token shorter than three characters counts as missing; a new one is drawn
            // and saved, so later runs reuse the same User-Agent.
            if (token==null || token=="" || token.length()<3)
            {
                token=getTokenHeaderForecast();
                SalvaImpostazioni("TokenHeaderForecast",token);
            }

            String urlsrt="https://api.met.no/weatherapi/locationforecast/2.0/classic?lat="+lat+"&lon="+lon;

            URL url = new URL(urlsrt);
            URLConnection con = url.openConnection();
            con.setRequestProperty("User-Agent", token);
            con.setConnectTimeout(25 * 1000);
            con.setReadTimeout(25 * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String inputLine;

            htmlCodeMeteoForecast = "";
            try {
                while ((inputLine = reader.readLine()) != null) {
                    htmlCodeMeteoForecast += inputLine;
                }
            } finally {
                reader.close(); // chiuso anche se la lettura fallisce
            }

            ProcessaDatiMeteoForecast();

            SalvaImpostazioni("TempoMeteoCheckService", Uty.getTimeTotaleMinuti() + "");
        }
        catch (Exception e)
        {
            e.toString();//non stampare
            // On failure the check time is not updated, so the next ScaricaMeteoCheck may try
            // again.
            Home.isInternetOK=false;
        }

    }

    /**
     * nextInt(5) yields 0 to 4, so one of the first five strings is picked at random.
     */
    public static String getTokenHeaderForecast()
    {
        int a=new Random().nextInt(5);
        if (a==0)
            return "Barometer App";
        if (a==1)
            return "App Meteo live";
        if (a==2)
            return "BAR Pressione";
        if (a==3)
            return "barometer website";
        if (a==4)
            return "barometro fore";
        return "Barometer free";
    }

    /**
     * Each value comes from the first occurrence of its tag in the reply, through getValueFromTag.
     */
    public static void ProcessaDatiMeteoForecast()
    {


        Altitudine_Forecast= getValueFromTag(htmlCodeMeteoForecast,"<location","altitude");
        Temperatura_Forecast= getValueFromTag(htmlCodeMeteoForecast,"maxTemperature","value");
        Vento_Forecast= getValueFromTag(htmlCodeMeteoForecast,"windSpeed","mps");
        Umidita_Forecast= getValueFromTag(htmlCodeMeteoForecast,"humidity","value");
        Pressione_Forecast= getValueFromTag(htmlCodeMeteoForecast,"pressure","value");
        PercNuvolosita_Forecast = getValueFromTag(htmlCodeMeteoForecast,"cloudiness","percent");
        StatoMeteo_Forecast= getValueFromTag(htmlCodeMeteoForecast,"symbol","id");

        DatiMeteoFreschi=true;

        String dati="";
        dati+= Uty.getTimeTotaleMinuti();
        dati+="#"+ Temperatura_Forecast;
        dati+="#"+Umidita_Forecast;
        dati+="#"+Pressione_Forecast;
        dati+="#"+PercNuvolosita_Forecast;
        dati+="#"+StatoMeteo_Forecast;
        // Saved as <minutes>#<temperature>#<humidity>#<pressure>#<cloudiness>#<symbol>, with empty
        // parts for any item not parsed.
        SalvaImpostazioni("StatoMeteoForecast",dati);

        double pressione=Uty.ConvertToDouble(Pressione_Forecast);

    }


    /**
     * Returns the first attribute value after the first occurrence of inizioTag; replies shorter
     * than 50 characters return "".
     */
    public static String getValueFromTag(String code, String inizioTag, String attributo)
    {

        if (code=="" || code.length()<50)
            return "";
        code = code.substring(code.indexOf(inizioTag), code.length());
        String valore = code;
        // Example: code containing <pressure unit="hPa" value="1013.2"/>, tag pressure, attribute
        // value: the cut after value=" leaves 1013.2"/>, and the text up to the next quote gives
        // 1013.2.
        valore = valore.substring(valore.indexOf(attributo+"=") + (attributo.length() + 2), valore.length());
        valore = valore.substring(0,valore.indexOf("\""));

        return valore;
    }


    /**
     * Counts every attempt in MeteoOW_tentativi, but downloads only when at least 120 minutes have
     * passed since UltimoDownloadMeteoOW.
     */
    public void CaricaMeteoOW(String lat, String lon)
    {
        try{
            SalvaImpostazioni("MeteoOW_tentativi",(Uty.ConvertToInt32(CaricaImpostazioni("MeteoOW_tentativi"))+1)+"");
            int temposcad=Uty.ConvertToInt32(CaricaImpostazioni("UltimoDownloadMeteoOW"));
            // Example: last download at 5000 and now 5119 gives 119, so it returns. The timestamp
            // is written before the download, so a failed request also waits 120 minutes.
            if ((Uty.getTimeTotaleMinuti_int()- temposcad)>=120)
                SalvaImpostazioni("UltimoDownloadMeteoOW", Uty.getTimeTotaleMinuti_int() + "");
            else
                return;

            // Counts only calls that passed the 120-minute gate, next to the attempt count above.
            SalvaImpostazioni("MeteoOW_chiamate",(Uty.ConvertToInt32(CaricaImpostazioni("MeteoOW_chiamate"))+1)+"");

            String token=CaricaImpostazioni("MeteoOW_token");
            if (token=="" || token.length()<2)
            {
                token=Uty.getTokenOW();
                SalvaImpostazioni("MeteoOW_token",token);
            }

            // Requests metric units, Italian text and an XML reply, the format the tag parser
            // reads.
            String urlsrt="https://api.openweathermap.org/data/2.5/weather?lat="+lat+"&lon="+lon+"&appid="+token+"&units=metric&lang=it&mode=xml";

            URL url = new URL(urlsrt);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(25 * 1000);
            con.setReadTimeout(25 * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String inputLine;

            htmlCodeMeteoOW = "";
            try {
                while ((inputLine = reader.readLine()) != null) {
                    htmlCodeMeteoOW += inputLine;
                }
            } finally {
                reader.close(); // chiuso anche se la lettura fallisce
            }

            ProcessaDatiMeteoOW();

            SalvaImpostazioni("TempoMeteoCheckService", Uty.getTimeTotaleMinuti() + "");
        }
        catch (Exception e)
        {
            e.toString();//non stampare
            Home.isInternetOK=false;
        }

    }


    /**
     * Fields missing from the reply become "" through getValueFromTag.
     */
    public static void ProcessaDatiMeteoOW()
    {

        // The trailing space makes the match need a space after the tag name.
        Temperatura_OW= getValueFromTag(htmlCodeMeteoOW,"temperature ","value");
        Vento_OW= getValueFromTag(htmlCodeMeteoOW,"speed","value");
        Umidita_OW= getValueFromTag(htmlCodeMeteoOW,"humidity","value");
        Pressione_OW= getValueFromTag(htmlCodeMeteoOW,"pressure","value");
        Icona_OW= getValueFromTag(htmlCodeMeteoOW,"weather","icon");
        DatiMeteoOW=true;

        String dati="";
        dati+= Uty.getTimeTotaleMinuti();
        dati+="#"+ Temperatura_OW;
        dati+="#"+Umidita_OW;
        dati+="#"+Pressione_OW;
        dati+="#"+Icona_OW;
        // The snapshot <minutes>#<temperature>#<humidity>#<pressure>#<icon> is written only when
        // all four fields pass the checks against "".
        if (Temperatura_OW!="" && Umidita_OW!="" && Pressione_OW!="" && Icona_OW!="")
            SalvaImpostazioni("StatoMeteoOW",dati);

    }



    /**
     * Returns success right after starting work: the sensor reading, the location fix and the
     * download threads finish later through callbacks and threads.
     */
    @Override
    public Result doWork()
    {
        Log.e("WORKER", "Ricezione doWork()");

        JobScheduler tm = contesto.getSystemService(JobScheduler.class);
        List<JobInfo> allPendingJobs = tm.getAllPendingJobs();
        Log.e("MyAppWidgetProvider", "JOBS=" + allPendingJobs.size());

        Log.e("MyAppWidgetProvider", "RIMUOVO JOBS IN CODA!!!!!");
        JobScheduler tm2 = contesto.getSystemService(JobScheduler.class);
        // Every pending JobScheduler job of the app is cancelled on each run before the time gate
        // is checked.
        tm2.cancelAll();
        Log.e("MyAppWidgetProvider", "JOBS=" + allPendingJobs.size());


        // With no stored time the load gives -100, so minuti is positive and the run goes ahead.
        // Example: now 900000 and stored 899990 give 10, so it runs and stores 900030.
        int minuti=(int)Uty.getTotalMinuteFrom2000()-(int)CaricaImpostazioniFloat("MinutiProssimoLancioWorker");
        if (minuti>0) {
            Log.e("WORKER", "Tempo check passato");
            SalvaImpostazioniFloat("MinutiProssimoLancioWorker", (int) Uty.getTotalMinuteFrom2000() + MinutiLancioWorker);
        }else
        {
            Log.e("WORKER", "Tempo NON PASSATO! NON FACCIO NULLA min:"+minuti+" deve essere >0");
            return Result.failure();
        }

        Log.e(TAG, "Worker running");

        float valore=CaricaImpostazioniFloat("NLanciWorker");
        // -100 marks a missing counter, so the first run saves 1.
        if (valore==-100)
            valore=0;
        valore++;
        SalvaImpostazioniFloat("NLanciWorker", valore);


        sensorManager = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (sensor!=null)
        {
            if(sensor.getName().length()>3)
                isPressioneSensoreEnabled =true;
            else
                isPressioneSensoreEnabled =false;
        }
        else
            isPressioneSensoreEnabled =false;

        // The pressure reading arrives later in onSensorChanged; AvviaGPS registers the same
        // listener again before requesting location.
        sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);//Sensor.TYPE_PRESSURE

        AvviaGPS();
        // Started without waiting for a fix, so it uses the coordinates from memory or
        // preferences; an accepted fix calls it again with the new position.
        ScaricaMeteoCheck();

        return Result.success();
    }


    /**
     * Without location permissions it returns after registering the pressure listener, so no fix
     * is requested and mLocationManager stays null.
     */
    public void AvviaGPS()
    {
        sensorManager = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (sensor!=null)
        {
            if(sensor.getName().length()>3)
                isPressioneSensoreEnabled =true;
            else
                isPressioneSensoreEnabled =false;
        }
        else
            isPressioneSensoreEnabled =false;

        sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        if (!isPermessiGpsOk())
        {
            Log.e("Worker","NON HO PERMESSI ACCESS_BACKGROUND_LOCATION !!!!!!!!!!!!!!!!!!!!!!");
            return;
        }

        initializeLocationManager();
        try
        {
            // Posted to the main looper because requestLocationUpdates without a Looper argument
            // needs the calling thread to have one, and the worker thread does not.
            Handler mainHandler = new Handler(contesto.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                            mLocationListeners[1]);
                }
            });

        }
        catch (SecurityException ex)
        {
            Log.i(TAG, "fail to request location update, ignore", ex);
        }
        catch (IllegalArgumentException ex)
        {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
    }


    /**
     * Each removal has its own try, so a failure on one listener still lets the other be removed.
     */
    public void ChiudiGps()
    {
        Log.e(TAG, "ChiudiGps");
        if (mLocationManager != null)
        {
            for (int i = 0; i < mLocationListeners.length; i++)
            {
                try
                {

                    mLocationManager.removeUpdates(mLocationListeners[i]);
                }
                catch (Exception ex)
                {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "STOP FOREGROUND");
        }
    }

    /**
     * Fills missing coordinates from preferences, then starts both downloads only if
     * Uty.TempoCheckStorico minutes have passed since the last successful download and a position
     * is known.
     */
    public void ScaricaMeteoCheck()
    {
        Log.e(TAG, "ScaricaMeteoCheck() lat:"+latitudine+" - lon:"+longitudine);

        if (latitudine==-1 && longitudine==-1) {
            String pos = CaricaImpostazioni("UltimaPosizioneService");
            // UltimaPosizioneService, written beside each altitude lookup, is preferred over
            // UltimaPosizione.
            if (pos.length() > 0 && pos.contains("#")) {
                String vett[] = pos.split("#");
                if (vett.length == 2) {
                    latitudine = Uty.ConvertToDouble(vett[0]);
                    longitudine = Uty.ConvertToDouble(vett[1]);
                    Log.e(TAG, "Conversione da mem riuscita lat:" + latitudine + " - lon:" + longitudine);
                }
            }
            else
            {
                String pos2 = CaricaImpostazioni("UltimaPosizione");
                if (pos2!=null && pos2.length() > 3) {
                    String vett[] = pos2.split("#");
                    // UltimaPosizione is expected as lat#lon#minutes; the elapsed minutes are
                    // computed only for the log.
                    if (vett.length == 3) {
                        long dataScaricamentoPosizione = Uty.ConvertToLong(vett[2]);
                        long minutiCorrenti = 0;
                        minutiCorrenti = Uty.ConvertToLong(Uty.getTimeTotaleMinuti());
                        long deltaMin = minutiCorrenti - dataScaricamentoPosizione;
                        latitudine = Uty.ConvertToDouble(vett[0]);
                        longitudine = Uty.ConvertToDouble(vett[1]);
                        Log.e(TAG, "Conversione da mem (APP) riuscita lat:" + latitudine + " - lon:" + longitudine + "  minPassati=" + deltaMin);
                    }
                } else
                    Log.e(TAG, "ScaricaMeteoCheck() NESSUN DATO IN MEMORIA");
            }

        }

        long tempoDaUltimoCheckService=Uty.ConvertToLong(CaricaImpostazioni("TempoMeteoCheckService"));

        if ((Uty.ConvertToLong(Uty.getTimeTotaleMinuti())-tempoDaUltimoCheckService) >= Uty.TempoCheckStorico && longitudine!=-1 && latitudine!=-1)
        {
            // The OpenWeatherMap thread must start first: the forecast thread joins threadMeteoOW,
            // and in the other order it could be null there, the exception would be swallowed and
            // no forecast pressure saved.
            ThreadScaricamentoMeteoOW(latitudine+"",longitudine+"");
            ThreadScaricamentoMeteo(latitudine+"",longitudine+"");
            Log.e(TAG,"ScaricamentoMeteo");
        }

    }


    /**
     * Downloads and parses the forecast, saves its temperature and humidity, then decides after
     * the OpenWeatherMap thread ends whether its pressure enters the history.
     */
    public void ThreadScaricamentoMeteo(final String latitudine, final String longitudine)
    {
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    Log.e(TAG,"ThreadScaricamentoMeteo()");
                    CaricaMeteoForecast(latitudine,longitudine);
                    double pressione=Uty.ConvertToDouble(Pressione_Forecast);
                    SalvaImpostazioni("TemperaturaForecast",""+Temperatura_Forecast);
                    SalvaImpostazioni("UmiditaForecast",""+Umidita_Forecast);

                    boolean isSensorePressione=CaricaImpostazioni("isSensorePressioneService").equals("OK");
                    // Waiting here means MeteoMigliore holds this check's OpenWeatherMap result
                    // when the condition below reads it.
                    threadMeteoOW.join();
                    // Forecast pressure enters the history only when no sensor reading has been
                    // recorded and MeteoMigliore is false, once the OpenWeatherMap thread is done.
                    if (pressione>0 && !isSensorePressione && !MeteoMigliore) {

                        AnalizzaEMemorizzaPressione(pressione);
                        Log.e(TAG,"SALVATO NUOVE INFO METEO temperatura="+Temperatura_Forecast+"\u00B0C   umidita="+Umidita_Forecast+"%");
                    }
                }
                catch (Exception e)
                {
                }
            }
        }).start();

    }



    /**
     * Runs CaricaMeteoOW on a new thread kept in threadMeteoOW, so the forecast thread can wait
     * for it.
     */
    public void ThreadScaricamentoMeteoOW(final String latitudine, final String longitudine)
    {
        threadMeteoOW=new Thread(new Runnable() {
            public void run() {
                try
                {
                    // When the 120-minute gate returns early, the fields read below still hold the
                    // values of an earlier download in this process.
                    CaricaMeteoOW(latitudine,longitudine);

                    // Reset on every run so a stale true does not block the forecast pressure when
                    // this run has no positive value.
                    MeteoMigliore=false;

                    double pressioneOW=Uty.ConvertToDouble(Pressione_OW);
                    if (pressioneOW>0)
                        MeteoMigliore =true;

                    if (Temperatura_OW!="")
                        SalvaImpostazioni("TemperaturaOW",""+Temperatura_OW);
                    if (Umidita_OW!="")
                        SalvaImpostazioni("UmiditaOW",""+Umidita_OW);

                    boolean isSensorePressione=CaricaImpostazioni("isSensorePressioneService").equals("OK");
                    // Stored only while no sensor reading has been recorded; with a positive value
                    // here the forecast thread skips its own, so at most one network pressure is
                    // stored per check.
                    if (pressioneOW>0  && !isSensorePressione)
                    {
                        AnalizzaEMemorizzaPressione(pressioneOW);
                        Log.e(TAG,"SALVATO METEO OPENWEATHER!!! temperatura="+Temperatura_OW+"\u00B0C   umidita="+Umidita_OW+"%");
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
        threadMeteoOW.start();

    }


}
