// Stand-in della User Messaging Platform (UMP) di Google scritto per questa build: non è l'SDK reale.
package com.google.android.ump;

/**
 * Errore del consenso: codice e messaggio.
 */
public class FormError
{
    private final int codice;
    private final String messaggio;

    FormError(int codice, String messaggio)
    {
        this.codice = codice;
        this.messaggio = messaggio;
    }

    public int getErrorCode()
    {
        return codice;
    }

    public String getMessage()
    {
        return messaggio;
    }
}
