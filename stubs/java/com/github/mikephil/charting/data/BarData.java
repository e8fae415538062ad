// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.data;

/**
 * Dati di un grafico a barre: una serie.
 */
public class BarData
{
    private final BarDataSet serie;

    public BarData(BarDataSet dataSet)
    {
        serie = dataSet;
    }

    public BarDataSet getDataSet()
    {
        return serie;
    }
}
