// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.base;

import android.content.Context;

/**
 * Configurazione dell'SDK: id dell'app, avvisi di debug e permesso di richiedere annunci.
 */
public class PrineRelConfiguration
{
    private final String idApp;
    private final boolean avvisiDebug;
    private final boolean puoRichiedereAnnunci;

    private PrineRelConfiguration(Builder builder)
    {
        idApp = builder.idApp;
        avvisiDebug = builder.avvisiDebug;
        puoRichiedereAnnunci = builder.puoRichiedereAnnunci;
    }

    String getIdApp()
    {
        return idApp;
    }

    boolean isAvvisiDebug()
    {
        return avvisiDebug;
    }

    boolean isPuoRichiedereAnnunci()
    {
        return puoRichiedereAnnunci;
    }

    public static class Builder
    {
        private final String idApp;
        private boolean avvisiDebug = true;
        private boolean puoRichiedereAnnunci;

        public Builder(Context context, String appId)
        {
            idApp = appId;
        }

        public Builder showUIWarningsForDebuggableBuild(boolean mostra)
        {
            avvisiDebug = mostra;
            return this;
        }

        public Builder canRequestAds(boolean puo)
        {
            puoRichiedereAnnunci = puo;
            return this;
        }

        public PrineRelConfiguration build()
        {
            return new PrineRelConfiguration(this);
        }
    }
}
