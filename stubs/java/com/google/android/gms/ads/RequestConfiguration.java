// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurazione globale delle richieste: i dispositivi di test.
 */
public class RequestConfiguration
{
    private final List<String> dispositiviTest;

    private RequestConfiguration(List<String> dispositiviTest)
    {
        this.dispositiviTest = dispositiviTest;
    }

    boolean isDispositivoTest()
    {
        return !dispositiviTest.isEmpty();
    }

    public static class Builder
    {
        private List<String> dispositiviTest = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> idDispositivi)
        {
            dispositiviTest = new ArrayList<>(idDispositivi);
            return this;
        }

        public RequestConfiguration build()
        {
            return new RequestConfiguration(dispositiviTest);
        }
    }
}
