// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.components;

/**
 * Asse verticale, a sinistra o a destra delle barre.
 */
public class YAxis extends AxisBase
{
}
