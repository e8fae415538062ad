// Stand-in della User Messaging Platform (UMP) di Google scritto per questa build: non è l'SDK reale.
package com.google.android.ump;

/**
 * Parametri della richiesta di aggiornamento del consenso.
 */
public class ConsentRequestParameters
{
    private ConsentRequestParameters()
    {
    }

    public static class Builder
    {
        public Builder setTagForUnderAgeOfConsent(boolean sottoEtaConsenso)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
