// Stand-in della libreria MPAndroidChart scritto per questa build: non è la libreria reale.
package com.github.mikephil.charting.components;

/**
 * Legenda: colore e nome della serie, in basso a sinistra.
 */
public class Legend
{
    private boolean abilitata = true;

    public void setEnabled(boolean abilita)
    {
        abilitata = abilita;
    }

    public boolean isEnabled()
    {
        return abilitata;
    }
}
