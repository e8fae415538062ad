/*
 * Drives MainPage through choosing a city on a device with no GPS provider, using GeocoderDiProva
 * as the geocoder shadow. The test steers each search through that shadow's static fields:
 * indirizzi holds the results, reteLenta holds a search back, and senzaRete makes it fail. After
 * the tutorial is skipped and Home's location request is answered, four searches run in turn: one
 * with no match, one blocked then released, one failed and one that succeeds. Each time the test
 * checks the result text and whether the select button shows. Selecting then stores the
 * coordinates and lets Home fetch weather from ServerSostituto.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import sostituti.ServerSostituto;

// Senza GPS Home apre la scelta della citta': ricerca col Geocoder, nessun risultato, scelta salvata e chiusura;
// Home scarica subito il meteo della citta' scelta.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderDiProva.class)
public class SelezionaCittaTest
{
    @Test
    public void senzaGpsSiCercaESiSceglieLaCitta() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The server must be running before MainPage is built, because the weather checks at the
        // end depend on what it returns.
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        // This is the only address the shadow can return; the test expects "Atlantide" to find
        // nothing and lowercase "torino" to find it.
        Address torino = new Address(Locale.ITALY);
        torino.setLocality("Torino");
        torino.setSubAdminArea("Citta' metropolitana di Torino");
        torino.setAdminArea("Piemonte");
        torino.setCountryName("Italia");
        torino.setLatitude(45.07);
        torino.setLongitude(7.69);
        GeocoderDiProva.indirizzi.add(torino);
        // With Tutorial set to OK and VersioneAPP equal to the current build, Home opens directly,
        // without the first-run tutorial or the update pages.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // Running the queued main-looper tasks lets Home issue its startup permission request
        // before rispondi looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // dispositivo senza GPS; l'utente concede la posizione chiesta da Home
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
        // Permissions are granted before rispondi so the reply it sends matches the real
        // permission state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TutorialTest.rispondi(main, true);

        // il timer di Home apre la scelta della citta'
        assertTrue(Prova.attendi(() -> main.getSupportFragmentManager().findFragmentByTag("SELEZIONA_CITTA") != null, 10));
        EditText citta = main.findViewById(R.id.EDCitta);
        TextView risultato = main.findViewById(R.id.TWRisultato);
        View seleziona = main.findViewById(R.id.ButtSeleziona);

        citta.setText("Atlantide");
        main.findViewById(R.id.ButtOk).performClick();
        assertTrue(Prova.attendi(() -> risultato.getText().toString().equals(main.getString(R.string.NessunaCitta)), 5));
        assertEquals(View.GONE, seleziona.getVisibility());

        // rete lenta: il click torna subito (la ricerca non blocca lo schermo), il risultato arriva dopo
        String testoTorino = "Torino\r\nCitta' metropolitana di Torino\r\nPiemonte\r\nItalia";
        GeocoderDiProva.reteLenta = new CountDownLatch(1);
        citta.setText("torino");
        main.findViewById(R.id.ButtOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.NessunaCitta), risultato.getText().toString());
        // Releasing the latch lets the search finish; the expected text joins locality, sub-admin
        // area, admin area and country with CRLF.
        GeocoderDiProva.reteLenta.countDown();
        assertTrue(Prova.attendi(() -> risultato.getText().toString().equals(testoTorino), 5));
        assertEquals(View.VISIBLE, seleziona.getVisibility());

        // senza rete la ricerca fallisce: niente citta' e niente da selezionare, non il risultato di prima
        GeocoderDiProva.senzaRete = true;
        main.findViewById(R.id.ButtOk).performClick();
        assertTrue(Prova.attendi(() -> risultato.getText().toString().equals(main.getString(R.string.NessunaCitta)), 5));
        assertEquals(View.GONE, seleziona.getVisibility());
        GeocoderDiProva.senzaRete = false;
        // The same search is repeated with the network back, so there is a city to select.
        main.findViewById(R.id.ButtOk).performClick();
        assertTrue(Prova.attendi(() -> seleziona.getVisibility() == View.VISIBLE, 5));

        seleziona.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SELEZIONA_CITTA"));
        assertFalse(main.getHome().isHidden());
        // The value has three '#'-separated fields; only the count and the first two are checked,
        // 45.07 latitude and 7.69 longitude within 1e-9.
        String[] posizione = Home.CaricaImpostazioni("UltimaPosizioneGeoCode").split("#");
        assertEquals(3, posizione.length);
        assertEquals(45.07, Double.parseDouble(posizione[0]), 1e-9);
        assertEquals(7.69, Double.parseDouble(posizione[1]), 1e-9);

        // il meteo di Torino dal server sostituto: temperatura della cache e umidita'
        TextView umidita = main.findViewById(R.id.TWUmidita);
        // The bound here is 20, where the earlier waits used 5 or 10, because the test waits for
        // the weather download from ServerSostituto.
        assertTrue(Prova.attendi(() -> umidita.getText().toString().equals("70%"), 20));
        // The displayed temperature is the second '#' field of StatoMeteoOW rounded with
        // Math.round; for example, 21.6 gives "22°C".
        String[] ow = Home.CaricaImpostazioni("StatoMeteoOW").split("#");
        assertEquals(Math.round(Double.parseDouble(ow[1])) + "\u00B0C", ((TextView) main.findViewById(R.id.TWTemperature)).getText().toString());
    }
}
