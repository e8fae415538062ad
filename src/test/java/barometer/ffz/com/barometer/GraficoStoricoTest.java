/*
 * Seeds a 24-slot pressure history in preferences, starts MainPage and waits for Home to replace
 * the forecast panel with the history bar chart. It then opens Dati avanzati through the settings
 * button and checks the bars at the default range and after choosing 6 and 24 hours. Each check
 * reads the chart's bars by reflection through barre, which turns them into one "x:value" string.
 * The expected strings show that x is the slot index and that zero slots produce no bar.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Grafico dello storico: Home lo alterna alla previsione (ultime 12 ore), Dati avanzati mostra
// 6, 12 o 24 ore; i valori a zero (ore senza rilevazione) restano fuori.
@RunWith(RobolectricTestRunner.class)
public class GraficoStoricoTest
{
    /**
     * Slots 18 to 23, the last six of the seeded history, rising by 0.5 hPa from 1014.0.
     */
    private static final String ORE_6 = "18:1014.0 19:1014.5 20:1015.0 21:1015.5 22:1016.0 23:1016.5";
    /**
     * Slots 12 to 16 come before ORE_6 with no slot 17, because that slot is 0 in the seeded
     * history, so the 12-hour range holds 11 bars.
     */
    private static final String ORE_12 = "12:1011.0 13:1011.5 14:1012.0 15:1012.5 16:1013.0 " + ORE_6;
    /**
     * Slots 0 to 9 are all 0, so the 24-hour range adds only slots 10 and 11.
     */
    private static final String ORE_24 = "10:1010.0 11:1010.5 " + ORE_12;

    @Test
    public void homeEDatiAvanzatiMostranoLoStorico() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        // ServiceStorico holds 24 values joined by '#', with zeros at slots 0 to 9 and 17;
        // Setting_VisualizzaAndamento set to OK is what lets Home alternate with the chart.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Tutorial", "OK").putString("VersioneAPP", BuildConfig.VERSION_NAME)
                .putString("Setting_VisualizzaAndamento", "OK")
                .putString("ServiceStorico", "0#0#0#0#0#0#0#0#0#0#1010.0#1010.5#1011.0#1011.5#1012.0#1012.5#1013.0#0"
                        + "#1014.0#1014.5#1015.0#1015.5#1016.0#1016.5").commit();

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        View previsione = main.findViewById(R.id.LL_Previsione);
        View andamento = main.findViewById(R.id.LL_GraficoAndamento);
        // dopo 20 secondi Home passa dalla previsione al grafico
        assertTrue(Prova.attendi(() -> andamento.getVisibility() == View.VISIBLE, 30));
        // Once the chart is visible, the forecast panel must be hidden rather than shown alongside
        // it.
        assertEquals(View.GONE, previsione.getVisibility());
        assertEquals(ORE_12, barre(main.findViewById(R.id.graficoAndamentoHome)));

        main.findViewById(R.id.ButtSettings).performClick();
        // Runs the click's posted work so the settings page is open before its Dati avanzati row
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.LLDatiAvanzati).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // requireView throws if the ADVANCED_DATA fragment has no view yet, which is why the
        // looper is idled first.
        BarChart grafico = main.getSupportFragmentManager().findFragmentByTag("ADVANCED_DATA").requireView()
                .findViewById(R.id.graficoAndamento);
        assertEquals(ORE_12, barre(grafico));
        // The range buttons reload the same chart instance, so the grafico reference stays valid
        // across all three checks.
        main.findViewById(R.id.img6h).performClick();
        assertEquals(ORE_6, barre(grafico));
        main.findViewById(R.id.img24h).performClick();
        assertEquals(ORE_24, barre(grafico));
        // With bars to show, the no-data message stays hidden even at the widest range.
        assertEquals(View.GONE, main.findViewById(R.id.TWNoData).getVisibility());
    }

    // barre del grafico come "x:valore" (il grafico sostituto tiene i dati in un campo privato)
    private static String barre(BarChart grafico) throws Exception
    {
        // getDeclaredField throws NoSuchFieldException if the chart class has no field named dati,
        // so the test fails loudly rather than reading empty data.
        Field campo = BarChart.class.getDeclaredField("dati");
        campo.setAccessible(true);
        List<String> barre = new ArrayList<>();
        for (BarEntry e : ((BarData) campo.get(grafico)).getDataSet().getEntries())
            barre.add(String.format(Locale.ROOT, "%.0f:%.1f", e.getX(), e.getY()));
        return String.join(" ", barre);
    }
}
