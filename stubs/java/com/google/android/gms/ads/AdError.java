// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

/**
 * Errore di un annuncio, con il suo messaggio.
 */
public class AdError
{
    private final String messaggio;

    AdError(String messaggio)
    {
        this.messaggio = messaggio;
    }

    public String getMessage()
    {
        return messaggio;
    }
}
