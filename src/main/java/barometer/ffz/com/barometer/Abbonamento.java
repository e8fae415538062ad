/*
 * Shows the premium subscription screen and lets the user start a Google Play purchase through the
 * shared GestoreAbbonamento held in Home.gestoreAbbonamento. onViewCreated registers AggiornaVista
 * as the manager's state-change callback, asks it to reconnect and reload price and purchases,
 * then wires the buttons and draws the current state. Later billing replies repaint the screen
 * through that callback. onDestroyView clears the callback and the view reference. Closing, by the
 * close text or the back key, pops the parent fragment back stack.
 */
package barometer.ffz.com.barometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Schermata dell'abbonamento premium, aperta dalle Impostazioni. Il pulsante avvia l'acquisto con
 * GestoreAbbonamento; alla chiusura Impostazioni rilegge lo stato (AggiornaLabel).
 */
public class Abbonamento extends Fragment
{
    private View view;
    private GestoreAbbonamento gestore;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.abbonamento, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState)
    {
        view = root;

        // Di norma lo crea MainPage.onCreate; altrimenti lo creo qui
        if (Home.gestoreAbbonamento == null)
        {
            Home.gestoreAbbonamento = new GestoreAbbonamento(requireContext());
        }
        gestore = Home.gestoreAbbonamento;
        // Registered before the reconnect below so that the price and purchase replies it triggers
        // reach this screen. The manager posts the callback to the main thread, so AggiornaVista
        // may touch the views.
        gestore.setAlCambioStato(new Runnable()
        {
            @Override
            public void run()
            {
                AggiornaVista();
            }
        });
        // Ricollega il servizio se necessario e ricarica prezzo e acquisti
        gestore.ConnettiAServiceBillingGoogle();

        InizializzaEventi();
        // The first draw uses the saved preference. The price is often still empty here and
        // appears when the product details arrive and the callback redraws.
        AggiornaVista();

        // Bound to the view lifecycle owner, so the callback is removed together with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                chiudi();
            }
        });
    }

    private void InizializzaEventi()
    {
        Button ButtAbbonati = view.findViewById(R.id.ButtAbbonati);
        ButtAbbonati.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextView TWEsito = view.findViewById(R.id.TWAbbonamentoEsito);
                // False means the service was not ready or the product was not loaded, and in that
                // case AvviaAcquisto also starts a reconnect, so a later tap can succeed. True
                // only means the Play sheet opened; the outcome arrives later through
                // onPurchasesUpdated and the state callback.
                if (gestore.AvviaAcquisto(requireActivity()))
                {
                    TWEsito.setVisibility(View.GONE);
                }
                else
                {
                    TWEsito.setText(getResources().getString(R.string.Abbonamento_NonDisponibile));
                    TWEsito.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView TWChiudi = view.findViewById(R.id.TWAbbonamentoChiudi);
        TWChiudi.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                chiudi();
            }
        });
    }

    // Abbonato: pulsante verde con la scritta di abbonamento valido, non cliccabile.
    // Free: pulsante di acquisto con il prezzo, se lo store l'ha già dato.
    private void AggiornaVista()
    {
        // A state-change post can run after onDestroyView has set view to null; the screen is
        // gone, so there is nothing to draw.
        if (view == null) return;

        Button ButtAbbonati = view.findViewById(R.id.ButtAbbonati);
        TextView TWPrezzo = view.findViewById(R.id.TWAbbonamentoPrezzo);

        // The state comes from the preferences that GestoreAbbonamento writes, not from a live
        // store query.
        if (GestoreAbbonamento.getSubscribeValueFromPref())
        {
            ButtAbbonati.setBackgroundResource(R.drawable.butt_verde_bucato);
            ButtAbbonati.setText(getResources().getString(R.string.AbbonamentoValido));
            ButtAbbonati.setEnabled(false);
            TWPrezzo.setVisibility(View.GONE);
            view.findViewById(R.id.TWAbbonamentoEsito).setVisibility(View.GONE);
        }
        else
        {
            ButtAbbonati.setBackgroundResource(R.drawable.butt_azzurro_bucato);
            ButtAbbonati.setText(getResources().getString(R.string.Abbonamento_Acquista));
            ButtAbbonati.setEnabled(true);
            String prezzo = gestore.getPrezzo();
            // An empty string means the product details have not arrived yet, so the price line
            // stays hidden.
            if (prezzo.length() > 0)
            {
                TWPrezzo.setText(getResources().getString(R.string.Abbonamento_Prezzo, prezzo));
                TWPrezzo.setVisibility(View.VISIBLE);
            }
            else
            {
                TWPrezzo.setVisibility(View.GONE);
            }
        }
    }

    private void chiudi()
    {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView()
    {
        // The manager outlives this fragment, so the callback must be dropped here. Otherwise a
        // later billing reply would run code on this destroyed screen.
        if (gestore != null) gestore.setAlCambioStato(null);
        view = null;
        super.onDestroyView();
    }
}
