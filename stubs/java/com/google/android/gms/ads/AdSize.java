// Stand-in dell'SDK Google Mobile Ads (AdMob) scritto per questa build: non è l'SDK reale.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Dimensione di un banner in dp.
 */
public final class AdSize
{
    private final int larghezza;
    private final int altezza;

    private AdSize(int larghezza, int altezza)
    {
        this.larghezza = larghezza;
        this.altezza = altezza;
    }

    int getLarghezzaDp()
    {
        return larghezza;
    }

    int getAltezzaDp()
    {
        return altezza;
    }

    /**
     * Banner adattivo: larghezza data, altezza pari a un ottavo dello schermo
     * nell'orientamento corrente, fra 50 e 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int larghezzaDp)
    {
        DisplayMetrics metriche = context.getResources().getDisplayMetrics();
        int altezzaSchermoDp = (int) (metriche.heightPixels / metriche.density);
        int altezza = Math.max(50, Math.min(90, altezzaSchermoDp / 8));
        return new AdSize(larghezzaDp, altezza);
    }
}
