package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sostituti.ServerSostituto;

// Meteo attuale su Home: il timer scarica per la posizione salvata e mostra icona, temperatura
// (C, poi F quando cambia l'unita') e umidita'; lo stato scaricato resta nelle cache per il prossimo avvio.
@RunWith(RobolectricTestRunner.class)
public class MeteoAttualeTest
{
    @Test
    public void scaricaEMostraIlMeteoPoiInFahrenheit() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerSostituto.avvia();
        Prova.avviaWorkManager(app);
        String adesso = Uty.getTimeTotaleMinuti();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                // posizione salvata dall'ultimo avvio: Milano
                .putString("UltimaPosizione", "45.46#9.19#" + adesso)
                // il worker orario ha controllato da poco: scarica solo Home
                .putString("TempoMeteoCheckService", adesso).commit();

        ActivityController<MainPage> controllo = Robolectric.buildActivity(MainPage.class).setup();
        MainPage main = controllo.get();
        TextView temperatura = main.findViewById(R.id.TWTemperature);
        ImageView icona = main.findViewById(R.id.imgMeteo);
        // l'icona compare quando entrambi gli scaricamenti sono finiti
        assertTrue(Prova.attendi(() -> icona.getVisibility() == View.VISIBLE, 20));

        // la cache scritta dallo scaricamento: minuti#temperatura#umidita#pressione#icona
        String[] ow = prefs.getString("StatoMeteoOW", "").split("#");
        assertEquals(5, ow.length);
        double gradi = Double.parseDouble(ow[1]);
        assertTrue("Milano: 14 +- 4 C, non " + gradi, gradi >= 10 && gradi <= 18);
        assertEquals(Math.round(gradi) + "\u00B0C", temperatura.getText().toString());
        assertEquals("78%", ((TextView) main.findViewById(R.id.TWUmidita)).getText().toString());
        assertEquals("1009", ow[3]);
        assertEquals(R.drawable.skin_pioggia_new, shadowOf(icona.getDrawable()).getCreatedFromResId());
        assertTrue(Home.isInternetOK);
        assertTrue(prefs.getString("StatoMeteoForecast", "").matches("\\d+#[-.\\d]+#78\\.0#1009\\.0#90\\.0#LightRain"));

        // temperatura in Fahrenheit (come la salva Impostazioni), poi l'utente torna sull'app
        prefs.edit().putString("UnitaMisuraTemperatura", "f").commit();
        controllo.pause().resume();
        String fahrenheit = Math.round(gradi * 9 / 5 + 32) + "\u00B0F";
        assertTrue(Prova.attendi(() -> temperatura.getText().toString().equals(fahrenheit), 10));
    }
}
