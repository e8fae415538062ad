// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

/**
 * Punto d'ingresso globale: conserva la configurazione delle richieste.
 */
public class MobileAds
{
    private static RequestConfiguration configurazione;

    private MobileAds()
    {
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration)
    {
        configurazione = requestConfiguration;
    }

    // Con dispositivi di test configurati i segnaposto si presentano come annunci di prova
    static boolean isModalitaTest()
    {
        return configurazione != null && configurazione.isDispositivoTest();
    }
}
