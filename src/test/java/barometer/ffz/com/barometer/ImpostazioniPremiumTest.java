package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Con l'abbonamento nelle preferenze (messo dal test) l'etichetta della versione dice premium.
@RunWith(RobolectricTestRunner.class)
public class ImpostazioniPremiumTest
{
    @Test
    public void conAbbonamentoLEtichettaDicePremium()
    {
        ImpostazioniTest.avvia();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Abbonamento", "OK").commit();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        ImpostazioniTest.impostazioni(main);
        TextView versione = main.findViewById(R.id.TWVersione);
        assertEquals(main.getString(R.string.Versione) + " ver." + BuildConfig.VERSION_NAME + " " + main.getString(R.string.premium), versione.getText().toString());
        assertEquals(main.getString(R.string.AbbonamentoValido), ((Button) main.findViewById(R.id.ButtPassaAVersionePro)).getText().toString());
    }
}
