// Stand-in dell'SDK Facebook Audience Network scritto per questa build: non è l'SDK reale.
package com.facebook.ads;

/**
 * Eventi di un annuncio nativo.
 */
public interface NativeAdListener
{
    void onMediaDownloaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
