// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Annuncio di apertura: il caricamento riesce sempre; la visualizzazione segnala
 * l'apertura e subito dopo la chiusura.
 */
public class AppOpenAd
{
    private FullScreenContentCallback callbackSchermoIntero;

    private AppOpenAd()
    {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback loadCallback)
    {
        AppOpenAd annuncio = new AppOpenAd();
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(annuncio));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback)
    {
        callbackSchermoIntero = fullScreenContentCallback;
    }

    public void show(Activity activity)
    {
        final FullScreenContentCallback callback = callbackSchermoIntero;
        if (callback == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback::onAdShowedFullScreenContent);
        handler.post(callback::onAdDismissedFullScreenContent);
    }

    /**
     * Esito del caricamento di un annuncio di apertura.
     */
    public abstract static class AppOpenAdLoadCallback
    {
        public void onAdLoaded(AppOpenAd appOpenAd)
        {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError)
        {
        }
    }
}
