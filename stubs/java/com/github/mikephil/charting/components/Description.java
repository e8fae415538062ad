// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.components;

/**
 * Testo descrittivo disegnato in basso a destra del grafico.
 */
public class Description
{
    private String testo = "";

    public void setText(String text)
    {
        testo = text;
    }

    public String getText()
    {
        return testo;
    }
}
