package barometer.ffz.com.barometer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Celle temporalesche recenti dal radar della Protezione Civile (DPC), prodotto HRD.
 *
 * Richiesta: GET https://radar-api.protezionecivile.it/wide/product/hrd/cells?minutes=N
 * (N = minuti all'indietro accettati; il filtro si rifa' comunque qui sotto).
 * Risposta 200, JSON (UTF-8):
 *   {
 *     "time": 1718000000000,               ora del campione radar, ms epoch UTC (obbligatorio)
 *     "cells": [                           assente o vuoto = nessuna cella
 *       {
 *         "id": "c1",                      facoltativo, non usato
 *         "time": 1718000000000,           ora della cella (ms); se manca vale "time" sopra
 *         "lat": 41.90, "lon": 12.50,      centro della cella, gradi WGS84 (obbligatori)
 *         "motion": {                      facoltativo; se manca la cella e' ferma
 *           "direction": 45.0,             verso cui va, gradi da nord in senso orario
 *           "speed": 30.0                  km/h
 *         },
 *         "poh": 0.62,                     probabilita' di grandine 0..1 (facoltativo, -1 = n.d.)
 *         "sri": 35.5                      pioggia al suolo mm/h (facoltativo, -1 = n.d.)
 *       }
 *     ]
 *   }
 * Ogni altro codice HTTP, errore di rete o JSON non valido: null (nessuna cella).
 */
public class DpcRadar
{
	private static final String TAG = "DpcRadar";
	private static final int TIMEOUT_MS = 15000;
	private static final String URL_CELLE = "https://radar-api.protezionecivile.it/wide/product/hrd/cells";

	// celle viste negli ultimi "minuti" minuti; in campione[0] l'ora (ms) del campione radar.
	// null su errore di rete o di parse
	public static List<CellaTemporale> celleRecenti(int minuti, long[] campione)
	{
		byte[] raw = scarica(URL_CELLE + "?minutes=" + minuti);
		if (raw == null)
			return null;

		List<CellaTemporale> celle = new ArrayList<>();
		try
		{
			JSONObject radice = new JSONObject(new String(raw, "UTF-8"));
			long tempo = radice.getLong("time");
			campione[0] = tempo;
			// le celle piu' vecchie del limite non contano piu'
			long limite = System.currentTimeMillis() - minuti * 60000L;
			JSONArray lista = radice.optJSONArray("cells");
			if (lista == null)
				return celle;
			for (int i = 0; i < lista.length(); i++)
			{
				JSONObject o = lista.getJSONObject(i);
				CellaTemporale c = new CellaTemporale();
				c.tempo = o.optLong("time", tempo);
				if (c.tempo < limite)
					continue;
				c.lat = o.getDouble("lat");
				c.lon = o.getDouble("lon");
				JSONObject moto = o.optJSONObject("motion");
				if (moto != null)
				{
					c.direzione = moto.optDouble("direction", 0);
					c.velocita = moto.optDouble("speed", 0);
				}
				c.poh = o.optDouble("poh", -1);
				c.sri = o.optDouble("sri", -1);
				celle.add(c);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "parse: " + ex);
			return null;
		}
		return celle;
	}

	// GET; null su risposta diversa da 200 o su errore
	private static byte[] scarica(String url)
	{
		HttpsURLConnection c = null;
		try
		{
			c = (HttpsURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestProperty("Accept", "application/json");
			if (c.getResponseCode() != 200)
				return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
				bos.write(b, 0, n);
			in.close();
			return bos.toByteArray();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "scarica " + url + ": " + ex);
			return null;
		}
		finally
		{
			if (c != null)
				c.disconnect();
		}
	}
}
