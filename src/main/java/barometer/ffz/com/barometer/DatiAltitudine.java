package barometer.ffz.com.barometer;

/**
 * Altitudine data dal GPS.
 *
 * Il GPS misura l'altezza sull'ellissoide WGS84 (h); l'altitudine sul livello del mare e'
 * H = h - N, con N l'ondulazione del geoide EGM96 nel punto (Uty.CorrezioneEGM96, calcolata
 * da Home con Uty.egm96Value a ogni posizione).
 */
public class DatiAltitudine
{
	// ultima altitudine GPS tenuta come riserva (metri s.l.m.); -10000 = non disponibile
	public static int AltitudineCache = -10000;

	// riceve l'altezza GPS sull'ellissoide e mette in Uty.altitudine_gps quella sul livello
	// del mare; senza correzione EGM96 ancora calcolata resta il valore del GPS
	public static void setAltitudineGpsEllissoide(double altitudineEllissoide)
	{
		double ortometrica = altitudineEllissoide;
		if (Uty.isCorrezioneEGM96Fatta)
		{
			ortometrica = altitudineEllissoide - Uty.CorrezioneEGM96;
		}
		Uty.altitudine_gps = (int) Math.round(ortometrica);
	}
}
