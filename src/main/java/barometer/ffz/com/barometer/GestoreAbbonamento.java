package barometer.ffz.com.barometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Abbonamento premium tramite Google Play Billing. Lo stato premium vive nelle preferenze di
 * default, chiave "Abbonamento" ("OK" abbonato, "NO" altrimenti), letto da MainPage e da
 * Impostazioni con getSubscribeValueFromPref.
 */
public class GestoreAbbonamento implements PurchasesUpdatedListener
{
    // Id del prodotto in abbonamento su Google Play (segnaposto, come gli altri id della app)
    public static final String ID_ABBONAMENTO = "YOUR_SUBSCRIPTION_PRODUCT_ID";
    private static final String CHIAVE_ABBONAMENTO = "Abbonamento";
    private static final String TAG = "GestoreAbbonamento";

    // Statico perché getSubscribeValueFromPref è statico: lo imposta il costruttore
    private static Context contesto;

    private final BillingClient billingClient;
    private ProductDetails dettagliAbbonamento;
    // Avvisato (sul main thread) quando arrivano i dettagli o cambia lo stato dell'abbonamento
    private Runnable alCambioStato;

    public GestoreAbbonamento(Context context)
    {
        contesto = context.getApplicationContext();
        billingClient = BillingClient.newBuilder(contesto)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    // ----------------------------------------------------------- preferenze

    // true se nelle preferenze risulta un abbonamento attivo
    public static boolean getSubscribeValueFromPref()
    {
        Context c = (contesto != null) ? contesto : Home.contesto;
        if (c == null) return false;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            return "OK".equals(prefs.getString(CHIAVE_ABBONAMENTO, ""));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private static void SalvaAbbonamento(boolean attivo)
    {
        if (contesto == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
        prefs.edit().putString(CHIAVE_ABBONAMENTO, attivo ? "OK" : "NO").commit();
    }

    // ----------------------------------------------------------- connessione

    // Si collega al servizio di Google Play; a connessione riuscita carica il prodotto e
    // ripristina gli acquisti già fatti.
    public void ConnettiAServiceBillingGoogle()
    {
        if (billingClient.isReady())
        {
            CaricaDettagliAbbonamento();
            RipristinaAcquisti();
            return;
        }
        // Una connessione già in corso risponderà da sola
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) return;

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    CaricaDettagliAbbonamento();
                    RipristinaAcquisti();
                }
                else
                {
                    // Es. BILLING_UNAVAILABLE: l'utente resta free
                    Log.e(TAG, "Billing non disponibile: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Si riconnette al prossimo acquisto
                Log.e(TAG, "Billing disconnesso");
            }
        });
    }

    private void CaricaDettagliAbbonamento()
    {
        QueryProductDetailsParams.Product prodotto = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ID_ABBONAMENTO)
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(prodotto))
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> lista)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && lista != null && !lista.isEmpty())
                {
                    dettagliAbbonamento = lista.get(0);
                    AvvisaCambioStato();
                }
            }
        });
    }

    // Chiede allo store gli abbonamenti attivi: se il nostro c'è lo attiva, altrimenti è scaduto
    // o revocato e lo stato salvato torna free.
    public void RipristinaAcquisti()
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> acquisti)
            {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

                boolean trovato = false;
                for (Purchase acquisto : acquisti)
                {
                    if (acquisto.getProducts().contains(ID_ABBONAMENTO)
                            && acquisto.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        GestisciAcquisto(acquisto);
                        trovato = true;
                    }
                }
                if (!trovato)
                {
                    SalvaAbbonamento(false);
                    AvvisaCambioStato();
                }
            }
        });
    }

    // ----------------------------------------------------------- acquisto

    // Avvia la schermata di acquisto di Google Play. Ritorna false se il prodotto non è
    // disponibile (servizio non collegato, prodotto non caricato o flusso rifiutato).
    public boolean AvviaAcquisto(Activity activity)
    {
        if (!billingClient.isReady() || dettagliAbbonamento == null)
        {
            ConnettiAServiceBillingGoogle();
            return false;
        }

        List<ProductDetails.SubscriptionOfferDetails> offerte = dettagliAbbonamento.getSubscriptionOfferDetails();
        if (offerte == null || offerte.isEmpty()) return false;

        BillingFlowParams.ProductDetailsParams dettagli = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(dettagliAbbonamento)
                .setOfferToken(offerte.get(0).getOfferToken())
                .build();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(dettagli))
                .build();

        BillingResult risultato = billingClient.launchBillingFlow(activity, params);
        return risultato.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    // Prezzo dell'abbonamento come lo formatta lo store ("" finché non è caricato); l'ultima fase
    // è quella a regime, dopo eventuali prove.
    public String getPrezzo()
    {
        if (dettagliAbbonamento == null) return "";
        List<ProductDetails.SubscriptionOfferDetails> offerte = dettagliAbbonamento.getSubscriptionOfferDetails();
        if (offerte == null || offerte.isEmpty()) return "";
        List<ProductDetails.PricingPhase> fasi = offerte.get(0).getPricingPhases().getPricingPhaseList();
        if (fasi == null || fasi.isEmpty()) return "";
        return fasi.get(fasi.size() - 1).getFormattedPrice();
    }

    public void setAlCambioStato(Runnable ascoltatore)
    {
        alCambioStato = ascoltatore;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> acquisti)
    {
        int codice = billingResult.getResponseCode();
        if (codice == BillingClient.BillingResponseCode.OK && acquisti != null)
        {
            for (Purchase acquisto : acquisti)
            {
                if (acquisto.getProducts().contains(ID_ABBONAMENTO)) GestisciAcquisto(acquisto);
            }
        }
        else if (codice == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            // Già abbonato su questo account: lo ripristino
            RipristinaAcquisti();
        }
        else
        {
            Log.e(TAG, "Acquisto non completato: " + codice);
        }
    }

    // Un acquisto pagato attiva il premium e toglie la pubblicità; uno in attesa (PENDING) non
    // cambia niente finché lo store non lo conferma.
    private void GestisciAcquisto(Purchase acquisto)
    {
        if (acquisto.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        SalvaAbbonamento(true);
        Home.isFree = false;
        Home.isAbbonamento = true;
        MainPage.RimuoviBannerPerAbbonamento();

        // Senza conferma entro 3 giorni Google rimborsa e revoca l'abbonamento
        if (!acquisto.isAcknowledged())
        {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(acquisto.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    Log.e(TAG, "Conferma acquisto: " + billingResult.getResponseCode());
                }
            });
        }

        AvvisaCambioStato();
    }

    // Le risposte del billing possono arrivare fuori dal main thread: l'ascoltatore tocca la UI
    private void AvvisaCambioStato()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Runnable r = alCambioStato;
                if (r != null) r.run();
            }
        });
    }
}
