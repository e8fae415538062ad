// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.listener.PrineRelAdListener;

/**
 * Interstiziale di una zona: il caricamento segnala onReady; la visualizzazione
 * segnala onShown e subito dopo onDismiss. Ogni annuncio si mostra una volta sola.
 */
public class PrineRelInterstitial
{
    /** Rete che serve i segnaposto. */
    private static final int RETE = 0;
    /** Errore: il consenso non permette di richiedere annunci. */
    private static final int ERRORE_NESSUN_CONSENSO = 1;

    private final String idZona;
    private PrineRelAdListener ascoltatore;
    private boolean caricato;
    private boolean distrutto;

    public PrineRelInterstitial(Activity activity, String zoneId, PrineRelAdListener listener)
    {
        idZona = zoneId;
        ascoltatore = listener;
    }

    /**
     * Carica un nuovo annuncio; con mostraAppenaPronto lo mostra appena caricato.
     */
    public void refreshAd(boolean mostraAppenaPronto)
    {
        caricato = false;
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (distrutto || ascoltatore == null) return;
            if (!PrineRel.getInstance().canRequestAds())
            {
                ascoltatore.onFail(ERRORE_NESSUN_CONSENSO);
                return;
            }
            caricato = true;
            ascoltatore.onReady(idZona, RETE);
            if (mostraAppenaPronto) show();
        });
    }

    public boolean isLoaded()
    {
        return caricato;
    }

    public boolean isReadyToShow()
    {
        return caricato;
    }

    public void show()
    {
        if (!caricato || distrutto) return;
        caricato = false;
        // Apertura e chiusura arrivano in coppia anche se l'annuncio viene distrutto nel frattempo
        final PrineRelAdListener inMostra = ascoltatore;
        if (inMostra == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> inMostra.onShown(idZona));
        handler.post(() -> inMostra.onDismiss(idZona));
    }

    public void destroy()
    {
        distrutto = true;
        caricato = false;
        ascoltatore = null;
    }
}
