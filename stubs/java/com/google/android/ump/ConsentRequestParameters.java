// Stand-in della User Messaging Platform (UMP) di Google scritto per questa build: non è l'SDK reale.
package com.google.android.ump;

/**
 * Parametri della richiesta di aggiornamento del consenso.
 */
public class ConsentRequestParameters
{
    private final boolean minoreEtaConsenso;

    private ConsentRequestParameters(boolean minoreEtaConsenso)
    {
        this.minoreEtaConsenso = minoreEtaConsenso;
    }

    public static class Builder
    {
        private boolean minoreEtaConsenso;

        public Builder setTagForUnderAgeOfConsent(boolean sottoEtaConsenso)
        {
            minoreEtaConsenso = sottoEtaConsenso;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(minoreEtaConsenso);
        }
    }
}
