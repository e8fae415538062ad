/*
 * Runs AllerteWorker as AllerteMeteo.pianificaWorker schedules it, with the position in Oklahoma
 * City. It checks that the background check updates a home-screen widget created through the
 * Robolectric AppWidgetManager shadow. The widget's alert row starts hidden. The test polls the
 * widget views until the warning text appears, then checks the saved NWS result and its source
 * line.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

// AllerteWorker come lo accoda AllerteMeteo.pianificaWorker: controllo NWS in background e widget aggiornato.
@RunWith(RobolectricTestRunner.class)
public class AllerteWorkerTest
{
    @Test
    public void ilWorkerControllaEAggiornaIlWidget() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ProvaAllerte.prepara(app);
        Prova.avviaWorkManager(app);
        // Oklahoma City: Severe Thunderstorm Warning del servizio USA sostituto
        ProvaAllerte.posizione("35.47", "-97.52");
        ShadowAppWidgetManager widget = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget binds a widget of the app's Widget provider using the widget layout and
        // returns the id used for later view lookups.
        int id = widget.createWidget(Widget.class, R.layout.widget);
        // nessun esito ancora: riga dell'allerta nascosta
        assertEquals(View.GONE, widget.getViewFor(id).findViewById(R.id.LLWidgetAllerta).getVisibility());

        AllerteMeteo.pianificaWorker(app);
        // The lookup sits inside the polled condition, so each attempt reads the widget's current
        // views.
        assertTrue(Prova.attendi(() -> "Severe Thunderstorm Warning".equals(
                ((TextView) widget.getViewFor(id).findViewById(R.id.TWWidgetAllerta)).getText().toString()), 20));
        assertEquals(View.VISIBLE, widget.getViewFor(id).findViewById(R.id.LLWidgetAllerta).getVisibility());
        // l'avviso NWS al punto col suo livello (il Flood Watch, livello 1, resta sotto)
        AllerteMeteo.Esito esito = AllerteMeteo.esitoSalvato(app);
        assertEquals(AllerteMeteo.FONTE_NWS, esito.fonte);
        assertEquals(AllerteMeteo.TIPO_TEMPORALE, esito.tipo);
        // Level 2 goes with the "Orange warning" prefix that dettaglio is checked for below.
        assertEquals(2, esito.livello);
        assertTrue(esito.dettaglio, esito.dettaglio.startsWith("Orange warning · Oklahoma, OK · until "));
        // fonte turns the saved result's source into the text shown as the source line.
        assertEquals("Source: US National Weather Service", AllerteMeteo.fonte(app, esito));
    }
}
