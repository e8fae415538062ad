// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Banner: il caricamento mostra un segnaposto con la scritta "Ad" della dimensione richiesta.
 */
public class AdView extends FrameLayout
{
    private String idUnita;
    private AdSize dimensione;
    private AdListener ascoltatore;
    private boolean distrutto;

    public AdView(Context context)
    {
        super(context);
    }

    public void setAdUnitId(String adUnitId)
    {
        idUnita = adUnitId;
    }

    public void setAdSize(AdSize adSize)
    {
        dimensione = adSize;
    }

    public void setAdListener(AdListener adListener)
    {
        ascoltatore = adListener;
    }

    public void loadAd(AdRequest adRequest)
    {
        // Loading never fails and puts a grey "Ad" placeholder in place of an ad fetched over the
        // network.
        distrutto = false;
        // Il risultato arriva sul thread principale, come per un caricamento di rete
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (distrutto) return;
            removeAllViews();
            addView(creaSegnaposto());
            if (ascoltatore != null) ascoltatore.onAdLoaded();
        });
    }

    public void destroy()
    {
        distrutto = true;
        ascoltatore = null;
        removeAllViews();
    }

    private TextView creaSegnaposto()
    {
        TextView segnaposto = new TextView(getContext());
        segnaposto.setText("Ad");
        segnaposto.setGravity(Gravity.CENTER);
        segnaposto.setTextColor(Color.DKGRAY);
        segnaposto.setBackgroundColor(Color.LTGRAY);
        segnaposto.setContentDescription(idUnita);

        float densita = getResources().getDisplayMetrics().density;
        int larghezza = ViewGroup.LayoutParams.MATCH_PARENT;
        int altezza = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With no size set the placeholder fills the width, where the real AdView rejects loadAd
        // without an ad size and unit id.
        if (dimensione != null)
        {
            larghezza = Math.round(dimensione.getLarghezzaDp() * densita);
            altezza = Math.round(dimensione.getAltezzaDp() * densita);
        }
        segnaposto.setLayoutParams(new FrameLayout.LayoutParams(larghezza, altezza, Gravity.CENTER));
        return segnaposto;
    }
}
