package barometer.ffz.com.barometer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.ads.NativeAd;

/**
 * Maschera di uscita, aperta da Home col tasto indietro. Mostra il banner nativo di uscita
 * caricato da MainPage.CaricaBannerNativoPrineRel; "Esci" imposta isToDoExit e torna indietro
 * (Home chiude l'app), "Annulla" torna soltanto (Home ricarica il banner).
 */
public class Exit extends Fragment
{
    // Letto e azzerato da Home al ritorno: true = chiudere l'app
    public static boolean isToDoExit = false;
    // Zona PrineRel del nativo di uscita (creata e distrutta da MainPage)
    public static prinerel.sdk.PrineRelView BANNER_NATIVO_EXIT;
    // Layout dell'annuncio pronto, consegnato da onReady di BANNER_NATIVO_EXIT
    public static View PrineRelView;
    public static boolean isBannerInLoading = false;
    // Nativo Facebook, assegnato da Home quando è caricato
    public static NativeAd nativeAd;

    // Maschera aperta in questo momento (null se nessuna)
    private static Exit istanza;
    private View view;

    // Chiamato da MainPage quando il nativo di uscita è pronto: se la maschera è aperta lo mostra
    public static void NativoPronto()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Exit e = istanza;
                if (e != null) e.MostraNativo();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.exit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState)
    {
        view = root;
        istanza = this;

        InizializzaEventi();
        MostraNativo();

        // Il tasto indietro vale come "Annulla"
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                chiudi(false);
            }
        });
    }

    private void InizializzaEventi()
    {
        Button ButtExitEsci = view.findViewById(R.id.ButtExitEsci);
        ButtExitEsci.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                chiudi(true);
            }
        });

        Button ButtExitAnnulla = view.findViewById(R.id.ButtExitAnnulla);
        ButtExitAnnulla.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                chiudi(false);
            }
        });
    }

    // Mette il layout dell'annuncio nel contenitore; senza annuncio (o per gli abbonati) il
    // contenitore resta nascosto.
    private void MostraNativo()
    {
        if (view == null) return;

        FrameLayout contenitore = view.findViewById(R.id.ContenitoreNativoExit);
        contenitore.removeAllViews();

        View annuncio = PrineRelView;
        if (!Home.isFree || annuncio == null)
        {
            contenitore.setVisibility(View.GONE);
            return;
        }

        // Una View ha un solo genitore: la stacco da un eventuale contenitore precedente
        if (annuncio.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) annuncio.getParent()).removeView(annuncio);
        }
        contenitore.addView(annuncio);
        contenitore.setVisibility(View.VISIBLE);
    }

    private void chiudi(boolean esci)
    {
        isToDoExit = esci;
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView()
    {
        if (istanza == this) istanza = null;
        // L'annuncio resta in Exit.PrineRelView per la prossima apertura: lo stacco da qui
        if (view != null)
        {
            FrameLayout contenitore = view.findViewById(R.id.ContenitoreNativoExit);
            contenitore.removeAllViews();
        }
        view = null;
        super.onDestroyView();
    }
}
