// Stand-in dell'SDK Facebook Audience Network scritto per questa build: non è l'SDK reale.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Annuncio nativo: il caricamento riesce sempre, prima scarica i contenuti e poi
 * segnala che l'annuncio è pronto.
 */
public class NativeAd implements Ad
{
    public NativeAd(Context context, String placementId)
    {
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig()
    {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig configurazione)
    {
        final NativeAdListener ascoltatore = configurazione.ascoltatore;
        if (ascoltatore == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> ascoltatore.onMediaDownloaded(this));
        handler.post(() -> ascoltatore.onAdLoaded(this));
    }

    /**
     * Configurazione di un caricamento: l'ascoltatore che riceve l'esito.
     */
    public static class NativeLoadAdConfig
    {
        private final NativeAdListener ascoltatore;

        private NativeLoadAdConfig(NativeAdListener ascoltatore)
        {
            this.ascoltatore = ascoltatore;
        }
    }

    public static class NativeAdLoadConfigBuilder
    {
        private NativeAdListener ascoltatore;

        private NativeAdLoadConfigBuilder()
        {
        }

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener nativeAdListener)
        {
            ascoltatore = nativeAdListener;
            return this;
        }

        public NativeLoadAdConfig build()
        {
            return new NativeLoadAdConfig(ascoltatore);
        }
    }
}
