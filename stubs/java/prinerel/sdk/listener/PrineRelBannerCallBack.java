// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.listener;

import android.view.View;

/**
 * Eventi di un banner nativo: quelli di ogni zona più aggiornamento e ricavo.
 */
public interface PrineRelBannerCallBack extends PrineRelViewListener
{
    void onAdRefreshed(String network, int zoneType, View prineRelView);

    void onAdRevenuePaid(PrineRelFullScreenCallBack.PrineRelImpressionData prineRelImpressionData);
}
