package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

// Regole di AllerteMeteo.valuta: livello dalla distanza e dal passaggio, grandine dalla poh, cella piu' seria.
public class AllerteValutaTest
{
    // punto di prova; a 45 gradi di latitudine un grado di longitudine e' circa 78.6 km
    private static final double LAT = 45.0, LON = 9.0;

    @Test
    public void livelloTipoDistanzaEMinutiDalleCelle()
    {
        AllerteMeteo.Esito e = AllerteMeteo.valuta(null, LAT, LON);
        assertEquals(AllerteMeteo.TIPO_NESSUNA, e.tipo);
        assertEquals(0, e.livello);

        // 30 km a ovest, verso nord a 60 km/h: non passa vicino, nessuna allerta
        CellaTemporale lontana = cella(LAT, LON - 0.3816, 0, 60, 0.9, 40);
        assertEquals(AllerteMeteo.TIPO_NESSUNA, AllerteMeteo.valuta(List.of(lontana), LAT, LON).tipo);

        // 30 km a ovest, verso est a 60 km/h: passa sul punto fra 30 minuti -> livello 1
        CellaTemporale inArrivo = cella(LAT, LON - 0.3816, 90, 60, 0.1, 12.4);
        e = AllerteMeteo.valuta(List.of(lontana, inArrivo), LAT, LON);
        assertEquals(AllerteMeteo.TIPO_TEMPORALE, e.tipo);
        assertEquals(1, e.livello);
        assertEquals(30, e.distanzaKm);
        assertEquals(30, e.minutiArrivo);
        assertEquals(10, e.pohPercento);
        assertEquals(12, e.pioggiaMmH);

        // 10 km a nord, ferma, poh 0.5: grandine vicina -> livello 2, prevale sull'arrivo
        CellaTemporale grandine = cella(LAT + 0.0899, LON, 0, 0, 0.5, -1);
        e = AllerteMeteo.valuta(Arrays.asList(inArrivo, grandine), LAT, LON);
        assertEquals(AllerteMeteo.TIPO_GRANDINE, e.tipo);
        assertEquals(2, e.livello);
        assertEquals(10, e.distanzaKm);
        assertEquals(0, e.minutiArrivo);
        assertEquals(50, e.pohPercento);
        assertEquals(0, e.pioggiaMmH);

        // a parita' di livello la grandine vince sul temporale, in qualunque ordine
        CellaTemporale temporaleVicino = cella(LAT - 0.135, LON, 0, 0, 0.49, 20);
        assertEquals(AllerteMeteo.TIPO_GRANDINE, AllerteMeteo.valuta(List.of(temporaleVicino, grandine), LAT, LON).tipo);
        assertEquals(AllerteMeteo.TIPO_GRANDINE, AllerteMeteo.valuta(List.of(grandine, temporaleVicino), LAT, LON).tipo);
        assertEquals(15, AllerteMeteo.valuta(List.of(temporaleVicino), LAT, LON).distanzaKm);

        // 2 km: sopra il punto -> livello 3, anche un temporale senza poh vince sulla grandine a 10 km
        CellaTemporale sopra = cella(LAT, LON + 0.0254, 0, 0, -1, -1);
        e = AllerteMeteo.valuta(List.of(grandine, sopra), LAT, LON);
        assertEquals(AllerteMeteo.TIPO_TEMPORALE, e.tipo);
        assertEquals(3, e.livello);
        assertEquals(2, e.distanzaKm);
        assertEquals(0, e.pohPercento);
    }

    private static CellaTemporale cella(double lat, double lon, double direzione, double velocita, double poh, double sri)
    {
        CellaTemporale c = new CellaTemporale();
        c.tempo = System.currentTimeMillis();
        c.lat = lat;
        c.lon = lon;
        c.direzione = direzione;
        c.velocita = velocita;
        c.poh = poh;
        c.sri = sri;
        return c;
    }
}
