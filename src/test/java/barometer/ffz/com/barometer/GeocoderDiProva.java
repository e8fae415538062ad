package barometer.ffz.com.barometer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Ombra di prova del Geocoder (la parte del dispositivo): risponde con gli indirizzi messi dal test.
 * Serve perche' l'app crea i suoi Geocoder e ShadowGeocoder tiene i dati per istanza e non
 * risponde alla ricerca sincrona per nome.
 */
@Implements(Geocoder.class)
public class GeocoderDiProva
{
    static final List<Address> indirizzi = new ArrayList<>();
    // rete lenta: la ricerca per nome aspetta (al massimo 3 s) che il test apra il latch
    static CountDownLatch reteLenta;
    // senza rete la ricerca per nome fallisce con IOException, come sul dispositivo
    static boolean senzaRete;

    @Implementation
    protected static boolean isPresent()
    {
        return true;
    }

    // Ricerca inversa: l'indirizzo piu' vicino alle coordinate
    @Implementation
    protected List<Address> getFromLocation(double latitudine, double longitudine, int massimo)
    {
        List<Address> trovati = new ArrayList<>();
        Address vicino = null;
        for (Address a : indirizzi)
        {
            if (vicino == null || distanza(a, latitudine, longitudine) < distanza(vicino, latitudine, longitudine)) vicino = a;
        }
        if (vicino != null && massimo > 0) trovati.add(vicino);
        return trovati;
    }

    // Ricerca per nome: le localita' con quel nome
    @Implementation
    protected List<Address> getFromLocationName(String nome, int massimo) throws IOException, InterruptedException
    {
        if (reteLenta != null) reteLenta.await(3, TimeUnit.SECONDS);
        if (senzaRete) throw new IOException("nessuna rete");
        List<Address> trovati = new ArrayList<>();
        for (Address a : indirizzi)
        {
            if (trovati.size() < massimo && nome.trim().equalsIgnoreCase(a.getLocality())) trovati.add(a);
        }
        return trovati;
    }

    private static double distanza(Address a, double latitudine, double longitudine)
    {
        return Math.hypot(a.getLatitude() - latitudine, a.getLongitude() - longitudine);
    }
}
