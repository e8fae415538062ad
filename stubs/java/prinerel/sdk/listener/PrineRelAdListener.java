// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.listener;

/**
 * Eventi di un interstiziale.
 */
public interface PrineRelAdListener
{
    void onReady(String zoneID, int network);

    void onStatusChanged(int status);

    void onShown(String id);

    void onDismiss(String id);

    void onFail(int code);

    void onComplete(String id);

    void onClicked(String id);
}
