// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

/**
 * Richiesta di un annuncio: qui non porta parametri.
 */
public class AdRequest
{
    private AdRequest()
    {
    }

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
