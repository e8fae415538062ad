// Stand-in dell'SDK pubblicitario PrineRel scritto per questa build: non è l'SDK reale.
package prinerel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.listener.PrineRelViewListener;

/**
 * Zona banner o nativa. Il caricamento consegna a onReady un segnaposto con la scritta
 * "Ad": il layout del binder se c'è, altrimenti un semplice testo.
 */
public class PrineRelView
{
    /** Nome della rete che serve i segnaposto. */
    private static final String RETE = "stand-in";
    private static final int ZONA_BANNER = 1;
    private static final int ZONA_NATIVA = 2;
    /** Errore: il consenso non permette di richiedere annunci. */
    private static final int ERRORE_NESSUN_CONSENSO = 1;

    private final Context contesto;
    private final String idZona;
    private final PrineRelViewBinder binder;
    private PrineRelViewListener ascoltatore;
    private View layoutAnnuncio;
    private boolean distrutto;

    public PrineRelView(Context context, String zoneId, PrineRelViewListener listener, PrineRelViewBinder viewBinder)
    {
        contesto = context;
        idZona = zoneId;
        ascoltatore = listener;
        binder = viewBinder;
    }

    public void load()
    {
        // L'esito arriva sul thread principale, come per un caricamento di rete
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (distrutto || ascoltatore == null) return;
            if (!PrineRel.getInstance().canRequestAds())
            {
                ascoltatore.onFail(ERRORE_NESSUN_CONSENSO);
                return;
            }
            layoutAnnuncio = (binder != null) ? creaNativo() : creaBanner();
            ascoltatore.onReady(RETE, (binder != null) ? ZONA_NATIVA : ZONA_BANNER, layoutAnnuncio);
        });
    }

    public boolean isAdLoaded()
    {
        return layoutAnnuncio != null;
    }

    public void destroy()
    {
        distrutto = true;
        ascoltatore = null;
        layoutAnnuncio = null;
    }

    private View creaBanner()
    {
        TextView segnaposto = new TextView(contesto);
        segnaposto.setText("Ad");
        segnaposto.setGravity(Gravity.CENTER);
        segnaposto.setTextColor(Color.DKGRAY);
        segnaposto.setBackgroundColor(Color.LTGRAY);
        segnaposto.setContentDescription(idZona);
        segnaposto.setOnClickListener(v -> SegnalaClick());
        return segnaposto;
    }

    private View creaNativo()
    {
        View layout = LayoutInflater.from(contesto).inflate(binder.idLayout, null);
        layout.setContentDescription(idZona);

        // La scritta "Ad" va nell'attribuzione, o nel titolo se il layout non ne ha una
        View attribuzione = layout.findViewById(binder.idAttribuzione);
        View titolo = layout.findViewById(binder.idTitolo);
        if (attribuzione instanceof TextView) ((TextView) attribuzione).setText("Ad");
        else if (titolo instanceof TextView) ((TextView) titolo).setText("Ad");

        View azione = layout.findViewById(binder.idAzione);
        if (azione != null) azione.setOnClickListener(v -> SegnalaClick());
        return layout;
    }

    private void SegnalaClick()
    {
        if (ascoltatore != null) ascoltatore.onClick(RETE);
    }
}
