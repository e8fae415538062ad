// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.listener;

/**
 * Esito dell'inizializzazione dell'SDK.
 */
public interface PrineRelInitListener
{
    void onInitCompleted();

    void onInitFailed(int status);
}
