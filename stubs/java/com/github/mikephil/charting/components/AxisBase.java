// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Impostazioni comuni di un asse: etichette, passo fra le etichette, formattatore.
 */
public abstract class AxisBase
{
    private boolean disegnaEtichette = true;
    private float granularita = 1f;
    private IAxisValueFormatter formattatore;
    private final DecimalFormat formatoPredefinito = new DecimalFormat("0.#");

    public void setDrawLabels(boolean abilita)
    {
        disegnaEtichette = abilita;
    }

    public boolean isDrawLabelsEnabled()
    {
        return disegnaEtichette;
    }

    public void setGranularity(float passo)
    {
        granularita = passo;
    }

    public float getGranularity()
    {
        return granularita;
    }

    public void setValueFormatter(IAxisValueFormatter formatter)
    {
        formattatore = formatter;
    }

    // Etichetta di una posizione: dal formattatore se c'è, altrimenti il numero con un decimale
    public String getEtichetta(float valore)
    {
        if (formattatore != null) return formattatore.getFormattedValue(valore, this);
        return formatoPredefinito.format(valore);
    }
}
