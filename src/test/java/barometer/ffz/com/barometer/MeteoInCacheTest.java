package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

import sostituti.ServerSostituto;

// Nuovo avvio: Home mostra il meteo delle cache StatoMeteoOW / StatoMeteoForecast; se poi met.no
// non risponde e OpenWeatherMap rifiuta la chiave salvata, isInternetOK resta falso e il meteo
// in cache resta a schermo.
@RunWith(RobolectricTestRunner.class)
public class MeteoInCacheTest
{
    @Test
    public void mostraLaCacheELaTieneSeIServiziFalliscono() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        // met.no giu': le sue connessioni passano da un proxy che non c'e'
        int portaChiusa;
        try (ServerSocket s = new ServerSocket(0))
        {
            portaChiusa = s.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + portaChiusa);
        System.setProperty("http.nonProxyHosts", "api.openweathermap.org");

        int adesso = Uty.getTimeTotaleMinuti_int();
        String ow = (adesso - 130) + "#18.4#55#1021#01d";
        String forecast = (adesso - 130) + "#25.0#40#1020.5#10.0#Cloud";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                .putString("UltimaPosizione", "45.46#9.19#" + adesso)
                .putString("StatoMeteoOW", ow).putString("StatoMeteoForecast", forecast)
                .putString("UltimoDownloadMeteoOW", "" + (adesso - 130))
                // chiave non piu' valida: OpenWeatherMap risponde 401
                .putString("MeteoOW_token", "chiave-revocata")
                .putString("TempoMeteoCheckService", "" + adesso).commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        TextView temperatura = main.findViewById(R.id.TWTemperature);
        TextView umidita = main.findViewById(R.id.TWUmidita);
        ImageView icona = main.findViewById(R.id.imgMeteo);
        assertEquals("18\u00B0C", temperatura.getText().toString());
        assertEquals("55%", umidita.getText().toString());
        assertEquals(R.drawable.skin_sole_new, shadowOf(icona.getDrawable()).getCreatedFromResId());

        // il timer tenta lo scaricamento: falliscono entrambi
        assertTrue(Prova.attendi(() -> ShadowLog.getLogsForTag("Uty").size() >= 2, 20));
        // le etichette si rinfrescano ogni 3 secondi senza meteo fresco: restano quelle in cache
        assertFalse(Prova.attendi(() -> !temperatura.getText().toString().equals("18\u00B0C"), 5));
        assertEquals("55%", umidita.getText().toString());
        assertFalse(Home.isInternetOK);
        assertEquals(ow, prefs.getString("StatoMeteoOW", ""));
        assertEquals(forecast, prefs.getString("StatoMeteoForecast", ""));
    }
}
