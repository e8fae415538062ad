// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.data;

/**
 * Una barra: posizione x e valore y.
 */
public class BarEntry
{
    private final float x;
    private final float y;

    public BarEntry(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }
}
