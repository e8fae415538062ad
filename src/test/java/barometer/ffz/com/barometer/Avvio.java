/*
 * Makes one visual run of the app instead of checking results. It saves the preferences, may
 * register a fake barometer and turn on the location providers, builds MainPage, then loops on
 * real time. Each pass sends a fresh fix and pressure reading, advances the main looper and
 * redraws into one shared bitmap. After the loop it walks the visible view tree to print texts,
 * then writes the last frame as PNG. The system properties decide which branches run: with none
 * set, no sensor or location data is sent.
 */
package barometer.ffz.com.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import sostituti.ServerSostituto;

/**
 * Comando di avvio del README (non un test automatico: surefire lo esegue solo con -Dtest=Avvio).
 * Avvia MyApplication e MainPage sotto Robolectric con il server sostituto, il sensore di pressione
 * e la posizione dati come opzioni, lascia girare l'app, stampa i testi a schermo e salva uno screenshot.
 * Opzioni: -Davvio.pressione=hPa (senza: nessun sensore), -Davvio.lat, -Davvio.lon, -Davvio.quota (m),
 * -Davvio.secondi (15), -Davvio.png (target/avvio.png), -Davvio.primo=true (primo avvio, con il tutorial).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Avvio
{
    @Test
    public void avvia() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Started before MainPage is built, so it is already running when the activity starts.
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        // Boolean.getBoolean is false when the property is absent, so the preferences are filled
        // in by default. Only -Davvio.primo=true leaves them empty for a first launch.
        if (!Boolean.getBoolean("avvio.primo"))
        {
            // Set by hand because Home has not been created yet when these preferences are saved.
            Home.contesto = app;
            Home.SalvaImpostazioni("Tutorial", "OK");
            Home.SalvaImpostazioni("VersioneAPP", BuildConfig.VERSION_NAME);
            // come dopo il tutorial: altitudine automatica
            Home.SalvaImpostazioni("Setting_AltitudineAuto", "OK");
        }

        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor sensore = null;
        // With the empty default no barometer is registered and sensore stays null, so the loop
        // sends no pressure events.
        String pressione = System.getProperty("avvio.pressione", "");
        if (!pressione.isEmpty())
        {
            // The pressure text is parsed only inside the loop, so a non-numeric value throws
            // NumberFormatException on the first pass, not here.
            sensore = Prova.aggiungiBarometro(app);
        }
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        String lat = System.getProperty("avvio.lat", "");
        // Permissions and providers are set up only when a latitude is given; the fix itself is
        // rebuilt on every pass.
        if (!lat.isEmpty())
        {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        }

        // setup() takes the activity through create, start, resume and visible, so the decor view
        // already has the laid-out size the bitmap needs.
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        View radice = main.getWindow().getDecorView();
        // One bitmap the size of the window is reused for every frame; the final draw overwrites
        // it before it is saved.
        Bitmap immagine = Bitmap.createBitmap(radice.getWidth(), radice.getHeight(), Bitmap.Config.ARGB_8888);
        // Wall-clock deadline. With the default 15 it is 15000 ms ahead, about 15 passes, since
        // each pass waits roughly one real second.
        long fine = System.currentTimeMillis() + Integer.getInteger("avvio.secondi", 15) * 1000L;
        while (System.currentTimeMillis() < fine)
        {
            if (!lat.isEmpty())
            {
                // Time and elapsed realtime are stamped on each pass, so every simulated fix looks
                // current instead of repeating an old timestamp.
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(lat));
                // Longitude and altitude fall back to 0 when only a latitude is given.
                l.setLongitude(Double.parseDouble(System.getProperty("avvio.lon", "0")));
                l.setAltitude(Double.parseDouble(System.getProperty("avvio.quota", "0")));
                l.setAccuracy(5);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(l);
            }
            if (sensore != null)
            {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensore)
                        .setValues(new float[] {Float.parseFloat(pressione)}).setTimestamp(System.nanoTime()).build());
            }
            // un secondo vero per il timer di Home e uno dell'orologio del looper per le animazioni
            Prova.attendi(() -> false, 1);
            // Moving the looper clock one second runs posted callbacks and frame callbacks that
            // waiting in real time alone does not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // le animazioni (la lancetta) avanzano solo quando la vista viene disegnata
            radice.draw(new Canvas(immagine));
        }

        System.out.println("---- testi a schermo ----");
        stampaTesti(radice);
        // Drawn once more after the loop so the saved image matches the state after the last idle.
        radice.draw(new Canvas(immagine));
        File png = new File(System.getProperty("avvio.png", "target/avvio.png"));
        // try-with-resources closes the stream even if compress throws; the target directory must
        // already exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream(png))
        {
            immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, pre-order walk. A hidden view stops the walk into its children, so text inside
     * gone or invisible containers is not printed. Empty TextViews are skipped. Buttons are
     * TextView subclasses, so their labels are printed too.
     */
    private static void stampaTesti(View v)
    {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stampaTesti(((ViewGroup) v).getChildAt(i));
        }
    }
}
