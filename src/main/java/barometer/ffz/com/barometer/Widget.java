/*
 * Draws each placed home-screen widget from stored data: the last saved pressure, shown in the
 * chosen unit, and the saved AllerteMeteo outcome, shown in one of three states. AggiornaTutti
 * refreshes every instance on demand, and onUpdate refreshes the ids the system passes. Both go
 * through AggiornaWidget, which builds a fresh RemoteViews from the layout and pushes it to the
 * widget. onEnabled only sets Uty.isWidgetInseritoAdesso.
 */
package barometer.ffz.com.barometer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget della schermata home: ultima pressione rilevata (chiave "UltimaPressioneRilevata",
 * scritta da Home e da MyHourlyWorker) nell'unità scelta, e l'esito salvato di AllerteMeteo.
 * Un tocco apre MainPage.
 */
public class Widget extends AppWidgetProvider
{
    // Aggiorna tutti i widget posizionati (chiamato da AllerteMeteo dopo ogni controllo)
    public static void AggiornaTutti(Context context)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        // The ids are looked up by this provider's ComponentName, so only instances of this widget
        // are refreshed; with no widgets placed, the loop does nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, Widget.class));
        if (ids == null) return;
        for (int id : ids)
        {
            AggiornaWidget(context, manager, id);
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        // Primo widget posizionato: Home riavvia il lavoro in background (AvviaWork)
        Uty.isWidgetInseritoAdesso = true;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int id : appWidgetIds)
        {
            AggiornaWidget(context, appWidgetManager, id);
        }
    }

    private static void AggiornaWidget(Context context, AppWidgetManager manager, int idWidget)
    {
        RemoteViews viste = new RemoteViews(context.getPackageName(), R.layout.widget);

        // Pressione: l'ultima salvata (hPa), nell'unità impostata
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or unparsable value becomes 0 through ConvertToDouble and takes the
        // not-available branch. With inHg chosen, 1013.25 hPa becomes 1013.25 × 0.02953 ≈ 29.92,
        // shown as "29.92 inHg".
        double pressione = Uty.ConvertToDouble(prefs.getString("UltimaPressioneRilevata", ""));
        if (pressione > 0)
        {
            viste.setTextViewText(R.id.TWWidgetPressione, Uty.PressioneFormat(pressione));
        }
        else
        {
            viste.setTextViewText(R.id.TWWidgetPressione, context.getString(R.string.NonDisponibile));
        }

        // Allerta: nessun esito recente = riga nascosta; esito senza allerta = testo "nessuna allerta"
        AllerteMeteo.Esito esito = AllerteMeteo.esitoSalvato(context);
        if (esito == null)
        {
            viste.setViewVisibility(R.id.LLWidgetAllerta, View.GONE);
        }
        else if (esito.tipo == AllerteMeteo.TIPO_NESSUNA)
        {
            viste.setViewVisibility(R.id.LLWidgetAllerta, View.VISIBLE);
            // Resource 0 removes the alert background, so the no-alert row looks plain.
            viste.setInt(R.id.LLWidgetAllerta, "setBackgroundResource", 0);
            viste.setViewVisibility(R.id.IMWidgetAllerta, View.GONE);
            viste.setTextViewText(R.id.TWWidgetAllerta, context.getString(R.string.Widget_NessunaAllerta));
        }
        else
        {
            viste.setViewVisibility(R.id.LLWidgetAllerta, View.VISIBLE);
            viste.setInt(R.id.LLWidgetAllerta, "setBackgroundResource", R.drawable.sfondo_allerta);
            viste.setViewVisibility(R.id.IMWidgetAllerta, View.VISIBLE);
            viste.setImageViewResource(R.id.IMWidgetAllerta, AllerteMeteo.icona(esito));
            viste.setTextViewText(R.id.TWWidgetAllerta, AllerteMeteo.titolo(context, esito));
        }

        // Tocco: apre l'app
        Intent apri = new Intent(context, MainPage.class);
        apri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every widget id uses request code 3, so all instances share one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes in place. FLAG_IMMUTABLE is required by recent Android
        // versions.
        PendingIntent pi = PendingIntent.getActivity(context, 3, apri,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        viste.setOnClickPendingIntent(R.id.LLWidget, pi);

        // The call replaces the widget's whole view with the views built here.
        manager.updateAppWidget(idWidget, viste);
    }
}
