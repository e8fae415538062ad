// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Trasforma una posizione sull'asse nell'etichetta da disegnare.
 */
public interface IAxisValueFormatter
{
    String getFormattedValue(float value, AxisBase axis);
}
