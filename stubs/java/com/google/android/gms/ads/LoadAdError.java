// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

/**
 * Errore di caricamento di un annuncio.
 */
public class LoadAdError extends AdError
{
    LoadAdError(String messaggio)
    {
        super(messaggio);
    }
}
