// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

/**
 * Punto d'ingresso globale: riceve la configurazione delle richieste.
 */
public class MobileAds
{
    private MobileAds()
    {
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration)
    {
    }
}
