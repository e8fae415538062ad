// Stand-in della User Messaging Platform (UMP) di Google scritto per questa build: non è l'SDK reale.
package com.google.android.ump;

/**
 * Modulo del consenso: qui serve solo l'avviso di chiusura.
 */
public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError formError);
    }
}
