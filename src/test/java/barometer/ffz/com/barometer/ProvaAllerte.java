package barometer.ffz.com.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import sostituti.ServerSostituto;

// Aiuti comuni dei test delle allerte: rete con Internet, server sostituto, permesso notifiche, posizione.
final class ProvaAllerte
{
    private ProvaAllerte()
    {
    }

    // quello che sul dispositivo c'e' gia': rete attiva con Internet (verificata) e permesso di notificare
    static void prepara(Application app) throws Exception
    {
        ServerSostituto.avvia();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capacita = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacita);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Home.contesto = app;
    }

    // posizione salvata dall'app ("lat#lon#minuti")
    static void posizione(String lat, String lon)
    {
        Home.SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(lat, lon));
    }
}
