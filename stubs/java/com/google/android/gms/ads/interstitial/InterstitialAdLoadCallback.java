// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Esito del caricamento di un interstiziale.
 */
public abstract class InterstitialAdLoadCallback
{
    public void onAdLoaded(InterstitialAd interstitialAd)
    {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
    }
}
