// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.listener;

import android.view.View;

/**
 * Eventi di una zona banner o nativa: onReady consegna la view da mostrare.
 */
public interface PrineRelViewListener
{
    void onReady(String network, int zoneType, View prineRelAdLayout);

    void onFail(int prineRelError);

    void onClick(String network);
}
