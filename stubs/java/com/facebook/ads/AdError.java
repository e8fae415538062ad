// Stand-in dell'SDK Facebook Audience Network scritto per questa build: non è l'SDK reale.
package com.facebook.ads;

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

    public String getErrorMessage()
    {
        return messaggio;
    }
}
