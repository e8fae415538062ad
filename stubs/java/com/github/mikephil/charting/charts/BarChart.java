// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Grafico a barre: una View che disegna le barre della serie con il suo colore, le
 * etichette degli assi e la legenda.
 */
public class BarChart extends View
{
    /** Frazione dello spazio di ogni posizione occupata dalla barra. */
    private static final float LARGHEZZA_BARRA = 0.85f;
    /** Margine sopra e sotto i valori, in frazione dell'intervallo dei dati. */
    private static final float MARGINE_VALORI = 0.1f;

    private BarData dati;
    private final XAxis asseX = new XAxis();
    private final YAxis asseSinistro = new YAxis();
    private final YAxis asseDestro = new YAxis();
    private final Legend legenda = new Legend();
    /** Parte del grafico già scoperta dall'animazione, da 0 a 1. */
    private float fase = 1f;

    private final Paint pennelloBarre = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pennelloTesto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float spazio;

    public BarChart(Context context)
    {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        pennelloTesto.setColor(Color.GRAY);
        pennelloTesto.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        spazio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    public void setData(BarData data)
    {
        dati = data;
        invalidate();
    }

    public XAxis getXAxis()
    {
        return asseX;
    }

    public YAxis getAxisLeft()
    {
        return asseSinistro;
    }

    public YAxis getAxisRight()
    {
        return asseDestro;
    }

    public Legend getLegend()
    {
        return legenda;
    }

    /**
     * Empty body: the description is dropped and never drawn, whereas MPAndroidChart keeps the
     * Description and draws its text in a corner of the chart.
     */
    public void setDescription(Description desc)
    {
    }

    // Scopre le barre da sinistra a destra nel tempo indicato
    public void animateX(int durataMillis)
    {
        ValueAnimator animatore = ValueAnimator.ofFloat(0f, 1f);
        animatore.setDuration(durataMillis);
        animatore.addUpdateListener(animazione ->
        {
            fase = (float) animazione.getAnimatedValue();
            invalidate();
        });
        animatore.start();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // With no data set this stub leaves the view blank, while MPAndroidChart writes its
        // no-data text in the middle of the chart.
        if (dati == null || dati.getDataSet() == null) return;
        BarDataSet serie = dati.getDataSet();
        List<BarEntry> valori = serie.getEntries();
        if (valori.isEmpty()) return;

        // Intervalli dei dati
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (BarEntry e : valori)
        {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        float margineY = (maxY > minY) ? (maxY - minY) * MARGINE_VALORI : Math.max(Math.abs(maxY) * 0.01f, 1f);
        float baseY = minY - margineY;
        float cimaY = maxY + margineY;

        // Area delle barre, lasciando posto a etichette, legenda e valori
        Paint.FontMetrics metriche = pennelloTesto.getFontMetrics();
        float altezzaTesto = metriche.descent - metriche.ascent;
        float sinistra = getPaddingLeft();
        float destra = getWidth() - getPaddingRight();
        float alto = getPaddingTop() + (serie.isDrawValuesEnabled() ? altezzaTesto + spazio : spazio);
        float basso = getHeight() - getPaddingBottom();
        if (asseSinistro.isDrawLabelsEnabled()) sinistra += LarghezzaEtichetteY(asseSinistro, baseY, cimaY) + spazio;
        if (asseDestro.isDrawLabelsEnabled()) destra -= LarghezzaEtichetteY(asseDestro, baseY, cimaY) + spazio;
        boolean conLegenda = legenda.isEnabled() && serie.getLabel() != null && !serie.getLabel().isEmpty();
        if (conLegenda) basso -= altezzaTesto + spazio;
        if (asseX.isDrawLabelsEnabled()) basso -= altezzaTesto + spazio;
        if (destra <= sinistra || basso <= alto) return;

        float inizioX = minX - 0.5f;
        float passoPixel = (destra - sinistra) / (maxX - minX + 1f);
        float scalaY = (basso - alto) / (cimaY - baseY);
        float limiteAnimazione = inizioX + (maxX - minX + 1f) * fase;

        // Barre e valori
        pennelloBarre.setColor(serie.getColor());
        pennelloTesto.setTextAlign(Paint.Align.CENTER);
        for (BarEntry e : valori)
        {
            if (e.getX() > limiteAnimazione) continue;
            float centro = sinistra + (e.getX() - inizioX) * passoPixel;
            float cima = basso - (e.getY() - baseY) * scalaY;
            float meta = passoPixel * LARGHEZZA_BARRA / 2f;
            canvas.drawRect(centro - meta, cima, centro + meta, basso, pennelloBarre);
            if (serie.isDrawValuesEnabled())
            {
                // Values above the bars are formatted with the left axis formatter here;
                // MPAndroidChart formats them with the data set's own value formatter.
                canvas.drawText(asseSinistro.getEtichetta(e.getY()), centro, cima - spazio / 2f - metriche.descent, pennelloTesto);
            }
        }

        // Etichette dell'asse x, saltando quelle che si sovrapporrebbero
        float rigaTesto = basso + spazio - metriche.ascent;
        if (asseX.isDrawLabelsEnabled())
        {
            float passo = (asseX.getGranularity() > 0) ? asseX.getGranularity() : 1f;
            float fineUltima = -Float.MAX_VALUE;
            for (float x = (float) Math.ceil(minX); x <= maxX; x += passo)
            {
                String etichetta = asseX.getEtichetta(x);
                float larghezza = pennelloTesto.measureText(etichetta);
                float centro = sinistra + (x - inizioX) * passoPixel;
                if (centro - larghezza / 2f < fineUltima + spazio) continue;
                canvas.drawText(etichetta, centro, rigaTesto, pennelloTesto);
                fineUltima = centro + larghezza / 2f;
            }
            rigaTesto += altezzaTesto + spazio;
        }

        // Etichette degli assi y: base, metà e cima
        if (asseSinistro.isDrawLabelsEnabled()) DisegnaEtichetteY(canvas, asseSinistro, Paint.Align.RIGHT, sinistra - spazio, baseY, cimaY, alto, basso);
        if (asseDestro.isDrawLabelsEnabled()) DisegnaEtichetteY(canvas, asseDestro, Paint.Align.LEFT, destra + spazio, baseY, cimaY, alto, basso);

        // Legenda in basso a sinistra
        if (conLegenda)
        {
            float lato = altezzaTesto * 0.6f;
            float xLegenda = getPaddingLeft();
            float centroRiga = rigaTesto + (metriche.ascent + metriche.descent) / 2f;
            canvas.drawRect(xLegenda, centroRiga - lato / 2f, xLegenda + lato, centroRiga + lato / 2f, pennelloBarre);
            pennelloTesto.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(serie.getLabel(), xLegenda + lato + spazio, rigaTesto, pennelloTesto);
        }
    }

    private float LarghezzaEtichetteY(YAxis asse, float baseY, float cimaY)
    {
        return Math.max(pennelloTesto.measureText(asse.getEtichetta(baseY)), pennelloTesto.measureText(asse.getEtichetta(cimaY)));
    }

    private void DisegnaEtichetteY(Canvas canvas, YAxis asse, Paint.Align allineamento, float x, float baseY, float cimaY, float alto, float basso)
    {
        pennelloTesto.setTextAlign(allineamento);
        float centroTesto = -(pennelloTesto.ascent() + pennelloTesto.descent()) / 2f;
        // Only three labels per y axis and no grid lines; MPAndroidChart spreads its labels by the
        // axis label count and draws grid lines by default.
        for (int i = 0; i <= 2; i++)
        {
            float valore = baseY + (cimaY - baseY) * i / 2f;
            float y = basso - (basso - alto) * i / 2f;
            canvas.drawText(asse.getEtichetta(valore), x, y + centroTesto, pennelloTesto);
        }
    }
}
