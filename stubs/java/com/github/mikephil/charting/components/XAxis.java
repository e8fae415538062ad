// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.components;

/**
 * Asse orizzontale, disegnato sotto le barre.
 */
public class XAxis extends AxisBase
{
}
