// Stand-in della User Messaging Platform (UMP) di Google scritto per questa build: non è l'SDK reale.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stato del consenso: l'informazione è sempre pronta e consente gli annunci.
 */
public class ConsentInformation
{
    ConsentInformation()
    {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parametri,
                                         OnConsentInfoUpdateSuccessListener successo,
                                         OnConsentInfoUpdateFailureListener fallimento)
    {
        // L'aggiornamento è asincrono: l'esito arriva sul thread principale
        new Handler(Looper.getMainLooper()).post(successo::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds()
    {
        return true;
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
