// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

/**
 * Eventi di un banner; chi li usa sovrascrive solo quelli che gli servono.
 */
public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdOpened()
    {
    }

    public void onAdClosed()
    {
    }
}
