/*
 * Exercises AllerteMeteo.controlla outside Italy, with ProvaAllerte.prepara run before each test
 * and ProvaAllerte.posizione moving the stored position between calls. Each call returns an Esito
 * or null and also updates the result read back through esitoSalvato, so the tests check both the
 * return value and what persists. Moving the position within one test switches between regions,
 * and between a source and no source at all.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

// Allerte fuori dall'Italia: MeteoAlarm per regione, nessuna fonte, fonte muta (NWS in AllerteWorkerTest).
@RunWith(RobolectricTestRunner.class)
public class AllerteEsteroTest
{
    /**
     * Reassigned before each test, so no test reuses an application object from another.
     */
    private Application app;

    @Before
    public void prepara() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ProvaAllerte.prepara(app);
    }

    @Test
    public void meteoAlarmAvvisoPiuAltoDellaRegioneSenzaScadutiNeFuturi()
    {
        // Vienna (AT009): temporale giallo e pioggia gialla in corso; l'arancione e' gia' scaduto
        ProvaAllerte.posizione("48.21", "16.37");
        AllerteMeteo.Esito esito = AllerteMeteo.controlla(app);
        assertEquals(AllerteMeteo.FONTE_METEOALARM, esito.fonte);
        assertEquals(AllerteMeteo.TIPO_TEMPORALE, esito.tipo);
        assertEquals(1, esito.livello);
        // Yellow gives livello 1 in the check above.
        assertEquals("Thunderstorm warning", AllerteMeteo.titolo(app, esito));
        // Passing dettaglio as the failure message prints the actual text if the prefix check
        // fails.
        assertTrue(esito.dettaglio, esito.dettaglio.startsWith("Yellow warning · Wien · until "));
        // The saved result matches the returned one, so controlla stores what it reports.
        assertEquals(1, AllerteMeteo.esitoSalvato(app).livello);

        // Bordeaux (FR033): pioggia arancione fra un'ora; il temporale rosso fra 15 ore e' troppo lontano
        ProvaAllerte.posizione("44.84", "-0.58");
        esito = AllerteMeteo.controlla(app);
        assertEquals(AllerteMeteo.TIPO_PIOGGIA, esito.tipo);
        // Orange gives livello 2, one step above the Vienna yellow.
        assertEquals(2, esito.livello);
        assertEquals("Rain warning", AllerteMeteo.titolo(app, esito));
        assertTrue(esito.dettaglio, esito.dettaglio.startsWith("Orange warning · Gironde · until "));
    }

    @Test
    public void senzaFonteLEsitoSalvatoSiCancella()
    {
        ProvaAllerte.posizione("48.21", "16.37");
        // The first check at Vienna has to store something, so the next call has a saved result to
        // clear.
        assertNotNull(AllerteMeteo.controlla(app));
        // Tokyo: nessuna fonte di allerte
        ProvaAllerte.posizione("35.68", "139.69");
        assertNull(AllerteMeteo.controlla(app));
        // A position with no source both returns null and removes the earlier saved result.
        assertNull(AllerteMeteo.esitoSalvato(app));
    }

    @Test
    public void fonteCheNonRispondeTieneLUltimoEsito() throws Exception
    {
        ProvaAllerte.posizione("48.21", "16.37");
        // The timestamp of this successful check is kept to prove later that the saved result was
        // not rewritten.
        long controllo = AllerteMeteo.controlla(app).tempoControllo;
        // la fonte non risponde: le connessioni HTTPS passano da una porta chiusa
        int porta;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves that port
        // with nothing listening.
        try (ServerSocket libera = new ServerSocket(0))
        {
            porta = libera.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(porta));
        try
        {
            assertNull(AllerteMeteo.controlla(app));
        }
        finally
        {
            // Cleared in finally so that a failed assertion does not leave the proxy set for tests
            // that run later in the same JVM.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        AllerteMeteo.Esito salvato = AllerteMeteo.esitoSalvato(app);
        // A failed fetch returns null but keeps the earlier saved result, with the same level and
        // the same timestamp.
        assertEquals(1, salvato.livello);
        assertEquals(controllo, salvato.tempoControllo);
    }
}
