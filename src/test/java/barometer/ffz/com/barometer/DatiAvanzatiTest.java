/*
 * Builds a full state: granted location, one fake barometer, a geocoder address for Turin and a
 * manual altitude of 100 m. It waits until MainPage has registered a GPS listener and fetched
 * weather, then sends one fix and one pressure reading. The advanced-data panel is opened from
 * settings and checked for the derived pressures, the coordinates, the locality and the status
 * icons. The same activity then checks that the three chart buttons act as a one-of-three choice.
 * Last, the map fragment must be centred on the fix with exactly one marker.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Locale;

import sostituti.ServerSostituto;

// Dati avanzati dalle impostazioni: pressioni, coordinate, localita', icone, pulsanti del grafico e la mappa col segnaposto.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderDiProva.class)
public class DatiAvanzatiTest
{
    /**
     * Also used as the address coordinates, so the fake geocoder's nearest-address lookup returns
     * Turin for a fix at the same point.
     */
    private static final double LAT = 45.07, LON = 7.69;

    @Test
    public void valoriGraficoEMappa() throws Exception
    {
        // selezione delle liste come sul dispositivo (le impostazioni si aprono)
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensore = Prova.aggiungiBarometro(app);
        Address torino = new Address(Locale.ITALY);
        torino.setLocality("Torino");
        torino.setLatitude(LAT);
        torino.setLongitude(LON);
        GeocoderDiProva.indirizzi.add(torino);
        // commit() writes synchronously, so the values are stored before MainPage is built and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).putString("Setting_AltitudineAuto", "NO")
                .putString("Setting_AltitudineManuale", "100").commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // The fix is sent only after a GPS listener exists, because simulateLocation delivers to
        // the listeners registered at that moment.
        assertTrue(Prova.attendi(() -> Uty.altitudine == 100
                && !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 20));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensore)
                .setValues(new float[] {1000.0f}).setTimestamp(1).build());
        // il meteo scaricato per la posizione accende la connessione
        assertTrue(Prova.attendi(() -> Home.latitudine == LAT && Home.isInternetOK, 20));

        // Settings must be shown before LLDatiAvanzati can be clicked. Each click is followed by
        // an idle so its fragment transaction has run.
        main.findViewById(R.id.ButtSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.LLDatiAvanzati).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 1000 hPa a 100 m: 1011.9 sul livello del mare, di nuovo 1000 alla stazione
        assertEquals(String.format("%.1f hPa", 1011.9), testo(main, R.id.TWPressione_slm));
        // The station value is the raw sensor reading, shown with one decimal.
        assertEquals(String.format("%.1f hPa", 1000.0), testo(main, R.id.TWPressione_sensor));
        // %.03f prints three decimals, so 45.07 and 7.69 come out as 45.070 and 7.690, with the
        // default locale's separator. They are joined by two spaces, a bar and three spaces.
        assertEquals(String.format("%.03f  |   %.03f", LAT, LON), testo(main, R.id.TWLatLong));
        assertEquals("Torino", testo(main, R.id.TWNomeLocalita));
        assertEquals(R.drawable.pressione_on, risorsa(main, R.id.ImgPressione));
        // With a real sensor reading present, the estimate explanation is expected to stay gone.
        assertEquals(View.GONE, main.findViewById(R.id.TWSpiegazStima).getVisibility());
        assertEquals(R.drawable.gps_on, risorsa(main, R.id.ImgGPS));
        assertEquals(R.drawable.connessione_on, risorsa(main, R.id.ImgConnessione));

        // i tre pulsanti del grafico: acceso solo quello scelto
        main.findViewById(R.id.img6h).performClick();
        // Each click is checked against the button chosen before it turning off, so across the
        // three clicks every change of choice is covered.
        assertEquals(R.drawable.setore_sei_on, risorsa(main, R.id.img6h));
        assertEquals(R.drawable.setore_dodici_off, risorsa(main, R.id.img12h));
        main.findViewById(R.id.img24h).performClick();
        assertEquals(R.drawable.setore_ventiquattro_on, risorsa(main, R.id.img24h));
        assertEquals(R.drawable.setore_sei_off, risorsa(main, R.id.img6h));
        main.findViewById(R.id.img12h).performClick();
        assertEquals(R.drawable.setore_dodici_on, risorsa(main, R.id.img12h));
        assertEquals(R.drawable.setore_ventiquattro_off, risorsa(main, R.id.img24h));

        // la mappa: centrata sulla posizione, con il segnaposto li'
        main.findViewById(R.id.TWViewMappa).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MAPPAOSM"));
        MapView mappa = main.findViewById(R.id.MappaGps);
        IGeoPoint centro = mappa.getMapCenter();
        assertEquals(LAT, centro.getLatitude(), 1e-5);
        assertEquals(LON, centro.getLongitude(), 1e-5);
        // Index 0 assumes the marker overlay is the first one on the map; any overlay added before
        // it makes this cast fail.
        ItemizedIconOverlay<?> segnaposto = (ItemizedIconOverlay<?>) mappa.getOverlays().get(0);
        assertEquals(1, segnaposto.size());
        assertEquals(LAT, segnaposto.getItem(0).getPoint().getLatitude(), 1e-9);
        assertEquals(LON, segnaposto.getItem(0).getPoint().getLongitude(), 1e-9);
        // Compares the marker's source resource id, not its pixels.
        assertEquals(R.drawable.punto, shadowOf(segnaposto.getItem(0).getMarker(0)).getCreatedFromResId());
    }

    /**
     * The cast fails if the id belongs to a view that is not a TextView.
     */
    private static String testo(MainPage main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the ImageView's current drawable was made from, so icons are compared
     * by id rather than by image.
     */
    private static int risorsa(MainPage main, int id)
    {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
