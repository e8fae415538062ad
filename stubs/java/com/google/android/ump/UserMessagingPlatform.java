// Stand-in della User Messaging Platform (UMP) di Google scritto per questa build: non è l'SDK reale.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Punto d'ingresso: stato del consenso e moduli. Nessun modulo è necessario, perché
 * il consenso consente già gli annunci: i moduli si chiudono subito senza errore.
 */
public final class UserMessagingPlatform
{
    private static ConsentInformation informazioneConsenso;

    private UserMessagingPlatform()
    {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context)
    {
        if (informazioneConsenso == null) informazioneConsenso = new ConsentInformation();
        return informazioneConsenso;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener ascoltatore)
    {
        new Handler(Looper.getMainLooper()).post(() -> ascoltatore.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener ascoltatore)
    {
        new Handler(Looper.getMainLooper()).post(() -> ascoltatore.onConsentFormDismissed(null));
    }
}
