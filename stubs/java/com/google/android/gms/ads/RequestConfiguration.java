// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

import java.util.List;

/**
 * Configurazione globale delle richieste: i dispositivi di test.
 */
public class RequestConfiguration
{
    private RequestConfiguration()
    {
    }

    public static class Builder
    {
        public Builder setTestDeviceIds(List<String> idDispositivi)
        {
            return this;
        }

        public RequestConfiguration build()
        {
            return new RequestConfiguration();
        }
    }
}
