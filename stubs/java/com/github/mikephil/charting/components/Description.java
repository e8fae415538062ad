// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.components;

/**
 * Testo descrittivo del grafico (i chiamanti lo lasciano vuoto: non si disegna).
 */
public class Description
{
    public void setText(String text)
    {
    }
}
