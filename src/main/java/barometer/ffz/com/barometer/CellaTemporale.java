package barometer.ffz.com.barometer;

/**
 * Una cella temporalesca vista dal radar DPC: posizione, moto, ora della rilevazione,
 * probabilita' di grandine (poh) e intensita' di pioggia al suolo (sri).
 */
public class CellaTemporale
{
	private static final double RAGGIO_TERRA_KM = 6371.0;
	// km per grado di latitudine
	private static final double KM_GRADO = 111.32;

	public long tempo;         // ora della rilevazione (ms)
	public double lat, lon;    // centro della cella (gradi)
	public double direzione;   // verso cui si muove, gradi da nord in senso orario
	public double velocita;    // km/h
	public double poh;         // probabilita' di grandine 0..1, negativa = non disponibile
	public double sri;         // pioggia al suolo in mm/h, negativa = non disponibile

	// distanza (km) fra la cella, dove l'ha vista il radar, e il punto
	public double distanzaKm(double lat, double lon)
	{
		return distanza(this.lat, this.lon, lat, lon);
	}

	// sposta la cella col suo moto minuto per minuto, da adesso fino a "minuti" minuti,
	// e ritorna {distanza minima in km, minuti da adesso in cui avviene}
	public double[] avvicinamento(double lat, double lon, int minuti)
	{
		// la cella si e' gia' mossa dal momento della rilevazione
		double trascorsi = (System.currentTimeMillis() - tempo) / 60000.0;
		if (trascorsi < 0)
			trascorsi = 0;
		double rad = Math.toRadians(direzione);
		double kmGradoLon = KM_GRADO * Math.cos(Math.toRadians(this.lat));

		double minima = Double.MAX_VALUE;
		int minutoMinimo = 0;
		for (int m = 0; m <= minuti; m++)
		{
			double km = velocita * (trascorsi + m) / 60.0;
			double pLat = this.lat + km * Math.cos(rad) / KM_GRADO;
			double pLon = this.lon + km * Math.sin(rad) / kmGradoLon;
			double d = distanza(pLat, pLon, lat, lon);
			if (d < minima)
			{
				minima = d;
				minutoMinimo = m;
			}
		}
		return new double[] { minima, minutoMinimo };
	}

	// formula dell'haversine
	private static double distanza(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * RAGGIO_TERRA_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
