// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import prinerel.sdk.listener.PrineRelInitListener;

/**
 * Istanza unica dell'SDK: conserva la configurazione e il permesso di richiedere annunci.
 */
public final class PrineRel
{
    private static final String TAG = "PrineRel";
    private static PrineRel istanza;

    private PrineRelConfiguration configurazione;
    private boolean puoRichiedereAnnunci;

    private PrineRel()
    {
    }

    public static synchronized PrineRel getInstance()
    {
        if (istanza == null) istanza = new PrineRel();
        return istanza;
    }

    public void init(PrineRelConfiguration configuration, PrineRelInitListener ascoltatore)
    {
        configurazione = configuration;
        puoRichiedereAnnunci = configuration.isPuoRichiedereAnnunci();
        if (configuration.isAvvisiDebug())
        {
            Log.w(TAG, "SDK sostitutivo: gli annunci sono segnaposto");
        }
        // L'inizializzazione termina sul thread principale
        new Handler(Looper.getMainLooper()).post(ascoltatore::onInitCompleted);
    }

    public void setCanRequestAds(boolean puo)
    {
        puoRichiedereAnnunci = puo;
    }

    public boolean canRequestAds()
    {
        return puoRichiedereAnnunci;
    }

    // Suite di test: riporta nel log lo stato dell'SDK
    public void startTestSuite()
    {
        String idApp = (configurazione != null) ? configurazione.getIdApp() : null;
        Log.i(TAG, "Test suite - app: " + idApp + ", annunci consentiti: " + puoRichiedereAnnunci);
    }
}
