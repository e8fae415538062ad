/*
 * Walks the settings screen the way a user would and checks that each choice is saved to
 * preferences and shows up on Home. avvia seeds a completed tutorial, a manual altitude of 0 m, a
 * 24-hour history and recent weather at 20 degrees. A test barometer then sends 1000 hPa.
 * impostazioni opens the page, and scegli changes one spinner at a time. After going back, Home is
 * expected to show inHg, Fahrenheit and a screen kept on, which is polled because Home refreshes
 * its labels on timers.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

// Impostazioni aperte da Home: unita', altitudine manuale/automatica, interruttori, etichetta free/premium.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rCH")
public class ImpostazioniTest
{
    @Test
    public void unitaAltitudineEInterruttoriCambianoHome()
    {
        // avvia must run before MainPage is built, because the activity reads these preferences
        // when it starts.
        Context contesto = avvia();
        SensorManager sm = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensore = Prova.aggiungiBarometro(contesto);
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // Waits until the manual altitude of 0 m reaches Uty.altitudine, so the sensor reading
        // below is shown at sea level.
        assertTrue(Prova.attendi(() -> Uty.altitudine == 0, 10));
        // A single event of 1000 hPa with timestamp 1, delivered to every listener registered on
        // the test barometer.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensore)
                .setValues(new float[] {1000.0f}).setTimestamp(1).build());
        shadowOf(Looper.getMainLooper()).idle();
        TextView pressione = main.findViewById(R.id.TWLabPressione);
        TextView temperatura = main.findViewById(R.id.TWTemperature);
        // The expected string comes from String.format with the default locale, so its decimal
        // separator matches the one under the it-rCH qualifiers instead of being hard-coded.
        assertEquals(String.format("%.1f hPa", 1000.0), pressione.getText().toString());
        // 20 °C comes from the StatoMeteoOW entry written by avvia.
        assertEquals("20\u00B0C", temperatura.getText().toString());

        impostazioni(main);
        TextView versione = main.findViewById(R.id.TWVersione);
        // The version label must end with the build's version name followed by " free".
        assertTrue(versione.getText().toString().endsWith(" ver." + BuildConfig.VERSION_NAME + " free"));

        // le tre unita', una alla volta come l'utente
        scegli(main, R.id.SpinnerUnit, 1);
        // Index 1 of each spinner selects inHg, "f" and feet, as the saved preferences and the
        // altitude label below confirm.
        scegli(main, R.id.SpinnerUnitTemperatura, 1);
        scegli(main, R.id.SpinnerUnitAltitudine, 1);
        assertEquals("inHg", Home.CaricaImpostazioni("UnitaMisura"));
        assertEquals("f", Home.CaricaImpostazioni("UnitaMisuraTemperatura"));
        TextView altitudine = main.findViewById(R.id.TWAltitudine);
        // 0 m converts to 0 ft, so only the unit changes here.
        assertEquals("0 ft", altitudine.getText().toString());

        // altitudine: automatica blocca la barra, manuale la libera e la barra la imposta
        View auto = main.findViewById(R.id.SWAltitudineAuto);
        SeekBar barra = main.findViewById(R.id.SBAltitudine);
        // Each click toggles the switch: the first turns automatic altitude on and disables the
        // bar, the second turns it off and enables the bar again.
        auto.performClick();
        assertEquals("OK", Home.CaricaImpostazioni("Setting_AltitudineAuto"));
        assertFalse(barra.isEnabled());
        auto.performClick();
        assertEquals("NO", Home.CaricaImpostazioni("Setting_AltitudineAuto"));
        assertTrue(barra.isEnabled());
        // Start and stop of the tracking touch wrap the progress change like a finger drag, so the
        // value is applied when the touch stops.
        SeekBar.OnSeekBarChangeListener dito = shadowOf(barra).getOnSeekBarChangeListener();
        dito.onStartTrackingTouch(barra);
        barra.setProgress(300);
        dito.onStopTrackingTouch(barra);
        // 300 m divided by 0.3048 m/ft is 984.25, shown as 984 ft.
        assertEquals("984 ft", altitudine.getText().toString());
        assertEquals("300", Home.CaricaImpostazioni("Setting_AltitudineManuale"));
        // The manual altitude also reaches the shared Uty.altitudine, not just the preference and
        // the label.
        assertEquals(300, Uty.altitudine);

        // interruttori
        main.findViewById(R.id.SWAndamento).performClick();
        assertEquals("OK", Home.CaricaImpostazioni("Setting_VisualizzaAndamento"));
        assertTrue(Home.isVisualizzaAndamento);
        main.findViewById(R.id.SWSempreAttivo).performClick();
        assertEquals("OK", Home.CaricaImpostazioni("SempreAttivo"));
        // Clicking this switch saves NO, so it was on before the click.
        main.findViewById(R.id.SWStoricoAutomatico).performClick();
        assertEquals("NO", Home.CaricaImpostazioni("StoricoAutomatico"));
        TextView titolo = main.findViewById(R.id.textView3);
        assertEquals("Impostazioni", titolo.getText().toString());
        // Forcing English relabels the page at once: the title changes from Impostazioni to
        // Settings, and the translation message appears.
        main.findViewById(R.id.SWForzaInglese).performClick();
        assertEquals("OK", Home.CaricaImpostazioni("Setting_ForzaInglese"));
        assertEquals("Settings", titolo.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LLMessageTraduci).getVisibility());
        // di nuovo la lingua del dispositivo (italiano in Svizzera: la nazione non e' una lingua)
        main.findViewById(R.id.SWForzaInglese).performClick();
        assertEquals("Impostazioni", titolo.getText().toString());
        // A third click forces English again, so the activity returns to Home with that setting
        // on.
        main.findViewById(R.id.SWForzaInglese).performClick();

        // di ritorno su Home: pressione in inHg, gradi Fahrenheit, schermo sempre acceso
        main.getOnBackPressedDispatcher().onBackPressed();
        // 1000 hPa times 0.02953 gives 29.53 inHg, and 20 °C gives 68 °F; the FLAG_KEEP_SCREEN_ON
        // window flag reflects SempreAttivo.
        assertTrue(Prova.attendi(() -> pressione.getText().toString().equals(String.format("%.2f inHg", 1000.0 * 0.02953))
                && temperatura.getText().toString().equals("68\u00B0F")
                && (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0, 10));
    }

    // Tutorial gia' fatto, altitudine manuale a 0 m, storico delle 24 ore e meteo recente (20 gradi)
    static Context avvia()
    {
        // selezione delle liste come sul dispositivo: l'evento arriva al layout e solo se cambia
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        // Builds 23 "1004#" prefixes in front of "1005", 24 values in all, with 1005 in the last
        // slot.
        StringBuilder storico = new StringBuilder("1005");
        for (int i = 1; i < 24; i++) storico.insert(0, "1004#");
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(contesto).edit();
        e.putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME);
        e.putString("Setting_AltitudineAuto", "NO").putString("Setting_AltitudineManuale", "0");
        e.putString("ServiceStorico", storico.toString());
        // The entry is current minutes#temperature#humidity#pressure#icon, stamped with the
        // current minutes so it counts as recent weather.
        e.putString("StatoMeteoOW", Uty.getTimeTotaleMinuti() + "#20#55#1013#01d").commit();
        return contesto;
    }

    /**
     * Selects a spinner item, then advances the main looper by 100 ms so the selection event
     * reaches its listener before the next step.
     */
    private static void scegli(MainPage main, int lista, int posizione)
    {
        ((Spinner) main.findViewById(lista)).setSelection(posizione);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Idles once to finish pending startup work, clicks the settings button, then idles again so
     * the settings page is actually shown.
     */
    static void impostazioni(MainPage main)
    {
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ButtSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
