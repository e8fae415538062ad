// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Serie di barre con nome, colore e scelta se scrivere i valori sopra le barre.
 */
public class BarDataSet
{
    private final List<BarEntry> valori;
    private final String etichetta;
    private int colore = Color.GRAY;
    private boolean disegnaValori = true;

    public BarDataSet(List<BarEntry> entries, String label)
    {
        valori = entries;
        etichetta = label;
    }

    public List<BarEntry> getEntries()
    {
        return valori;
    }

    public String getLabel()
    {
        return etichetta;
    }

    public void setColor(int color)
    {
        colore = color;
    }

    public int getColor()
    {
        return colore;
    }

    public void setDrawValues(boolean abilita)
    {
        disegnaValori = abilita;
    }

    public boolean isDrawValuesEnabled()
    {
        return disegnaValori;
    }
}
