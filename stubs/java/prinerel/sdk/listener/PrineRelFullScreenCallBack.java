// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk.listener;

/**
 * Qui serve solo il tipo dei dati di un'impressione, che i banner ricevono con il ricavo.
 */
public interface PrineRelFullScreenCallBack
{
    /**
     * Dati di un'impressione pagata.
     */
    class PrineRelImpressionData
    {
    }
}
