/*
 * Checks the Italian alert path from start to finish. With the position over Naples, starting
 * MainPage produces a saved hail result from the DPC source. That result is shown in the Home
 * alert box with its texts and red background, and one notification is posted. The test then
 * clears the notifications and runs AllerteMeteo.controlla again. A repeat at the same level must
 * not post a new notification.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Allerte in Italia: cella del radar DPC sopra il punto -> esito salvato, riquadro di Home, notifica.
@RunWith(RobolectricTestRunner.class)
public class AllerteItaliaTest
{
    @Test
    public void cellaSopraNapoliMostraRiquadroRossoENotificaUnaVolta() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(app);
        ProvaAllerte.prepara(app);
        Home.SalvaImpostazioni("Tutorial", "OK");
        Home.SalvaImpostazioni("VersioneAPP", BuildConfig.VERSION_NAME);
        // Napoli: la cella del radar sostituto (40.86, 14.25) e' ferma qui, grandine 0.85, pioggia 62 mm/h
        ProvaAllerte.posizione("40.86", "14.25");

        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        View riquadro = main.findViewById(R.id.LLAllerta);
        // Visibility is polled because the check finishes in the background after the activity
        // setup.
        assertTrue(Prova.attendi(() -> riquadro.getVisibility() == View.VISIBLE, 20));

        AllerteMeteo.Esito esito = AllerteMeteo.esitoSalvato(app);
        assertNotNull(esito);
        assertEquals(AllerteMeteo.FONTE_DPC, esito.fonte);
        assertEquals(AllerteMeteo.TIPO_GRANDINE, esito.tipo);
        assertEquals(3, esito.livello);
        // Distance and arrival time are zero because the cell is over the position, which also
        // gives the top level, 3.
        assertEquals(0, esito.distanzaKm);
        assertEquals(0, esito.minutiArrivo);
        // The 0.85 hail probability is stored as the whole percentage 85.
        assertEquals(85, esito.pohPercento);
        assertEquals(62, esito.pioggiaMmH);

        assertEquals("Hail risk nearby", testo(main, R.id.TWAllertaTitolo));
        assertEquals("The storm is over your position · rain 62 mm/h · hail probability 85%",
                testo(main, R.id.TWAllertaDettaglio));
        assertEquals("Source: Italian Civil Protection radar", testo(main, R.id.TWAllertaFonte));
        // livello 3: rosso
        assertEquals(0xDDC62828, ((GradientDrawable) riquadro.getBackground()).getColor().getDefaultColor());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notifica = shadowOf(nm).getNotification(AllerteMeteo.ID_NOTIFICA);
        assertNotNull(notifica);
        assertEquals("Hail risk nearby", notifica.extras.getString(Notification.EXTRA_TITLE));
        // The notification has to be posted on the AllerteMeteo.CANALE_NOTIFICHE channel.
        assertEquals(AllerteMeteo.CANALE_NOTIFICHE, notifica.getChannelId());

        // l'utente la chiude; un nuovo controllo entro l'ora con lo stesso livello non notifica
        nm.cancelAll();
        // The check still reports level 3, so the missing notification comes from the repeat rule
        // and not from a lower level.
        assertEquals(3, AllerteMeteo.controlla(app).livello);
        assertNull(shadowOf(nm).getNotification(AllerteMeteo.ID_NOTIFICA));
    }

    private static String testo(MainPage main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
