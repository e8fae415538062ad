/*
 * Settings screen fragment: it inflates the impostazioni layout and fills its toggles, seek bar
 * and three unit spinners from values read through Home.CaricaImpostazioni. Each change is written
 * back through Home.SalvaImpostazioni, and static flags in Home and Uty are updated along with it.
 * onViewCreated stores the root view and context first, then sets up the spinners, draws the
 * subscription button, loads the settings and wires the listeners; every helper reads widgets
 * through the stored view, which onDestroyView clears. Child screens open above the main page
 * through ApriSchermata, and some pass a callback that refreshes this screen's skin name or
 * subscription labels.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Impostazioni extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Coordinates of the first match found by getLocationFromCityName, shared statically. They
     * stay at -1.0 until a lookup succeeds and keep their previous values when a later lookup
     * finds nothing.
     */
    public static double latitudine_geocode = -1.0;
    public static double longitudine_geocode = -1.0;
    /**
     * Root view set in onViewCreated and cleared in onDestroyView; methods called back from other
     * screens test it for null before touching widgets.
     */
    private View view;
    private Context contesto;

    private void AggiornaNomeSkin()
    {
        // Called from the close callback of the skin picker, which can run after this fragment's
        // view is gone, so a null view ends the call.
        if (view == null) return;
        TextView twNomeSkin = view.findViewById(R.id.TWNomeSkin);
        twNomeSkin.setText(Home.CaricaImpostazioni("Skin"));
    }

    /**
     * Opens a child fragment only when the host activity is a MainPage; with any other host the
     * call does nothing and onClose is not passed on.
     */
    private void ApriSchermata(Fragment fragment, String titolo, Runnable onClose) {
        MainPage mainPage = null;
        if (getActivity() instanceof MainPage) {
            mainPage = (MainPage) getActivity();
        }

        if (mainPage != null) {
            mainPage.openFragmentAboveMain(fragment, titolo, onClose);
        }
    }

    /**
     * Attaches the click and change listeners. Each toggle handler reads isChecked after the click
     * has flipped it and saves "OK" or "NO" under its setting key.
     */
    private void InizializzaEventi()
    {
        final ToggleButton tB =  view.findViewById(R.id.SWAltitudineAuto);
        tB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tB.isChecked()) {
                    Home.SalvaImpostazioni("Setting_AltitudineAuto", "OK");
                    // Reloading after the save lets CaricaImpostazioni switch the seek bar between
                    // unlocked manual mode and locked automatic mode, and in automatic mode copy
                    // the current altitude into the manual value.
                    CaricaImpostazioni();
                }
                else
                {
                    Home.SalvaImpostazioni("Setting_AltitudineAuto", "NO");
                    CaricaImpostazioni();
                }
            }
        });

        final ToggleButton TAnd =  view.findViewById(R.id.SWAndamento);
        TAnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TAnd.isChecked()) {
                    Home.SalvaImpostazioni("Setting_VisualizzaAndamento", "OK");
                    // Home.isVisualizzaAndamento is updated together with the stored value, so
                    // code reading the flag sees the change without reloading the setting.
                    Home.isVisualizzaAndamento = true;
                }
                else
                {
                    Home.SalvaImpostazioni("Setting_VisualizzaAndamento", "NO");
                    Home.isVisualizzaAndamento = false;
                }
            }
        });

        final ToggleButton TSempreAttivo =  view.findViewById(R.id.SWSempreAttivo);
        TSempreAttivo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TSempreAttivo.isChecked()) {
                    Home.SalvaImpostazioni("SempreAttivo", "OK");
                    Home.SempreAttivo = true;
                }
                else
                {
                    Home.SalvaImpostazioni("SempreAttivo", "NO");
                    Home.SempreAttivo = false;

                }
            }
        });

        final ToggleButton TStoricoAutomatico =  view.findViewById(R.id.SWStoricoAutomatico);
        TStoricoAutomatico.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TStoricoAutomatico.isChecked()) {
                    // Only the stored value changes here; CaricaImpostazioni treats any value
                    // other than "NO" as on.
                    Home.SalvaImpostazioni("StoricoAutomatico", "OK");
                }
                else
                {
                    Home.SalvaImpostazioni("StoricoAutomatico", "NO");
                }
            }
        });

        final ToggleButton TInglese =  view.findViewById(R.id.SWForzaInglese);
        TInglese.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TInglese.isChecked()) {
                    // Forcing English rewrites the shared resources configuration through
                    // Home.contesto. RefreshLabel then resets the listed labels so they pick up
                    // the new strings at once, and the translation notice is shown.
                    Home.SalvaImpostazioni("Setting_ForzaInglese", "OK");

                    Resources resources = Home.contesto.getResources();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    Configuration conf = resources.getConfiguration();
                    conf.locale = new Locale("en".toLowerCase());
                    resources.updateConfiguration(conf, dm);
                    RefreshLabel();

                    LinearLayout LL_Pop = view.findViewById(R.id.LLMessageTraduci);
                    LL_Pop.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Turning it off restores the device language rather than a saved one, and the
                    // notice panel is left as it is.
                    Home.SalvaImpostazioni("Setting_ForzaInglese", "NO");

                    // The locale language is the device language, so "en_US" gives "en" (its
                    // country code "US" is no language).
                    String lingua = Locale.getDefault().getLanguage();
                    Resources resources = Home.contesto.getResources();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    Configuration conf = resources.getConfiguration();
                    conf.locale = new Locale(lingua.toLowerCase());
                    resources.updateConfiguration(conf, dm);

                    RefreshLabel();
                }
            }
        });


        final LinearLayout LL_Pop = view.findViewById(R.id.LLMessageTraduci);
        LL_Pop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The notice panel is dismissed by tapping anywhere on it.
               LL_Pop.setVisibility(View.GONE);
            }
        });




        SeekBar SBAltitudine = view.findViewById(R.id.SBAltitudine);
        SBAltitudine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // The label follows the thumb on every move, while the value is saved only when the
            // drag ends, so a long drag writes the setting once.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView twAltitudine = view.findViewById(R.id.TWAltitudine);
                twAltitudine.setText(Uty.getAltitudineLabel(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is stored both as text in the settings and in Uty.altitudine, which
                // CaricaImpostazioni reads back in automatic mode.
                Home.SalvaImpostazioni("Setting_AltitudineManuale", ""+seekBar.getProgress());
                Uty.altitudine=seekBar.getProgress();
            }
        });

        ImageView imgBack = view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chiudi();
            }
        });


        Button ButtonAbilitaDebugMod = view.findViewById(R.id.ButtEnableDebug);
        ButtonAbilitaDebugMod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });


        ((ImageView)view.findViewById(R.id.ButtVotaOra)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The store page is built from Home.urlVota, and isVotato is saved as soon as the
                // page is launched, whether or not a rating follows.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+Home.urlVota));
                startActivity(i);
                Home.SalvaImpostazioni("isVotato", "OK");
            }
        });

        final Button ButtPassaAVersionePro = view.findViewById(R.id.ButtPassaAVersionePro);
        ButtPassaAVersionePro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the subscription screen closes, AggiornaLabel rereads the subscription
                // state and redraws the button and version text.
                ApriSchermata(new Abbonamento(), "ABBONAMENTO", new Runnable() {
                    @Override
                    public void run() {
                        AggiornaLabel();
                    }
                });
            }
        });

        ImageView ButtQualitaAria = view.findViewById(R.id.ButtQualitaAria);
        ButtQualitaAria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri intentUri = Uri.parse("https://play.google.com/store/apps/details?id=ffz.it.airquality");
                Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
                startActivity(i);
            }
        });

        LinearLayout LLDatiAvanzati = view.findViewById(R.id.LLDatiAvanzati);
        LLDatiAvanzati.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApriSchermata(new AdvancedData(), "ADVANCED_DATA", null);
            }
        });

        LinearLayout LLSelectSkin = view.findViewById(R.id.LLSelectSkin);
        LLSelectSkin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The skin picker's close callback rewrites the skin name shown here.
                ApriSchermata(new SelectSkin(), "SELECT_SKIN", new Runnable() {
                    @Override
                    public void run() {
                        AggiornaNomeSkin();
                    }
                });
            }
        });


        LinearLayout LLVotaApp = view.findViewById(R.id.LLVotaApp);
        LLVotaApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        TextView TWGuida = view.findViewById(R.id.TWGuida);
        TWGuida.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tutorial.isGuida = true;
                ApriSchermata(new Tutorial(), "TUTORIAL", null);
            }
        });

        TextView TWPrivacy = view.findViewById(R.id.TWPrivacy);
        TWPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri intentUri = Uri.parse("https://www.barometer-app.example/privacyapp/privacyBarometro.htm");
                Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
                startActivity(i);
            }
        });

        TextView TWLanguageCredits = view.findViewById(R.id.TWLanguageCredits);
        TWLanguageCredits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApriSchermata(new LanguageCredits(), "LANGUAGE_CREDITS", null);
            }
        });

        TextView textViewGDPR = view.findViewById(R.id.textViewGDPR);
        textViewGDPR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the consent platform's privacy options form; the link is visible only
                // under the conditions checked in ImpostaPulsanteAbbonamento.
                ShowPrivacyGDPRForm();
            }
        });
    }

    /**
     * Fills the pressure, altitude and temperature spinners from string-array resources, with this
     * fragment as their listener. The array order must match onItemSelected, which maps index 0 to
     * hPa, m and c and index 1 to inHg, ft and f.
     */
    private void InizializzaSpinner()
    {
        final Spinner spinnerUnitaMisura = view.findViewById(R.id.SpinnerUnit);
        ArrayAdapter<CharSequence> adapterUnitaMisura = ArrayAdapter.createFromResource(contesto, R.array.unita_misura,android.R.layout.simple_spinner_item);
        adapterUnitaMisura.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnitaMisura.setOnItemSelectedListener(this);
        spinnerUnitaMisura.setAdapter(adapterUnitaMisura);

        final Spinner spinnerUnitaMisuraAltitudine = view.findViewById(R.id.SpinnerUnitAltitudine);
        ArrayAdapter<CharSequence> adapterUnitaMisuraAltitudine = ArrayAdapter.createFromResource(contesto, R.array.unita_misura_altitudine,android.R.layout.simple_spinner_item);
        adapterUnitaMisuraAltitudine.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnitaMisuraAltitudine.setOnItemSelectedListener(this);
        spinnerUnitaMisuraAltitudine.setAdapter(adapterUnitaMisuraAltitudine);

        final Spinner spinnerUnitaMisuraTemperatura = view.findViewById(R.id.SpinnerUnitTemperatura);
        ArrayAdapter<CharSequence> adapterUnitaMisuraTemperatura = ArrayAdapter.createFromResource(contesto, R.array.unita_misura_temperatura,android.R.layout.simple_spinner_item);
        adapterUnitaMisuraTemperatura.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnitaMisuraTemperatura.setOnItemSelectedListener(this);
        spinnerUnitaMisuraTemperatura.setAdapter(adapterUnitaMisuraTemperatura);
    }

    private void ShowPrivacyGDPRForm() {
        // Any form error passed to the dismiss listener is ignored.
        UserMessagingPlatform.showPrivacyOptionsForm(requireActivity(), new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(@Nullable FormError formError) {
            }
        });
    }

    private void chiudi()
    {
        // Pops the parent fragment manager's back stack; both the back arrow and the system back
        // button close the screen this way.
        getParentFragmentManager().popBackStack();
    }

    /**
     * Public so it can run as a close callback; the null check covers a callback arriving after
     * the view is destroyed.
     */
    public void AggiornaLabel()
    {
        if (view == null) return;

        // Home.isFree and Home.isAbbonamento are set as opposites here, so
        // ImpostaPulsanteAbbonamento then takes either its free branch or its premium branch.
        if (GestoreAbbonamento.getSubscribeValueFromPref()) {
            Home.isFree=false; Home.isAbbonamento=true;
            MainPage.RimuoviBannerPerAbbonamento();
        }
        else
        {
            Home.isFree=true; Home.isAbbonamento=false;
        }

        ImpostaPulsanteAbbonamento();
    }


    /**
     * Reads every stored setting into the widgets and several Home flags. It needs a live view and
     * spinners that already have their adapters, which is why onViewCreated calls
     * InizializzaSpinner first.
     */
    public void CaricaImpostazioni()
    {
        // L'etichetta della versione (free o premium) la scrive ImpostaPulsanteAbbonamento


        String AltitudineAutomatica = Home.CaricaImpostazioni("Setting_AltitudineAuto");
        TextView TWAltitudine = view.findViewById(R.id.TWAltitudine);
        ToggleButton SWAltitudineAuto = view.findViewById(R.id.SWAltitudineAuto);
        SeekBar SBAltitudine = view.findViewById(R.id.SBAltitudine);
        // Automatic mode locks the seek bar and shows the current altitude; -10000 in
        // Uty.altitudine is shown as the not-available text.
        if (AltitudineAutomatica.equals("OK"))
        {
            SWAltitudineAuto.setChecked(true);
            SBAltitudine.setEnabled(false);
            if (Uty.altitudine==-10000) TWAltitudine.setText(this.getString(R.string.NonDisponibile));
            else TWAltitudine.setText(Uty.getAltitudineLabel(0));
            SBAltitudine.setProgress(Uty.altitudine);
            // Copying the automatic altitude into the manual setting makes the seek bar start from
            // that altitude when automatic mode is later turned off.
            Home.SalvaImpostazioni("Setting_AltitudineManuale", "" + Uty.altitudine);
        }
        else
        {
            // Manual mode restores the last saved value and unlocks the seek bar: a stored "350",
            // for example, sets progress 350 and its label.
            int ultimaAltitudine = Uty.ConvertToInt32(Home.CaricaImpostazioni("Setting_AltitudineManuale"));
            TWAltitudine.setText(Uty.getAltitudineLabel(ultimaAltitudine));
            SBAltitudine.setProgress(ultimaAltitudine);
            SWAltitudineAuto.setChecked(false);
            SBAltitudine.setEnabled(true);
        }

        // Without a pressure sensor the toggle is shown as automatic and both controls are locked.
        // This changes only the widgets, not the stored Setting_AltitudineAuto.
        if (!Home.isPressioneSensoreEnabled) {

            SWAltitudineAuto.setChecked(true); // bloccata
            SWAltitudineAuto.setEnabled(false);
            SBAltitudine.setEnabled(false);
        }
        else
        {
            SWAltitudineAuto.setEnabled(true);
        }

        final Spinner spinnerUnitaMisura = view.findViewById(R.id.SpinnerUnit);
        final Spinner spinnerUnitaMisuraAltitudine = view.findViewById(R.id.SpinnerUnitAltitudine);
        final Spinner spinnerUnitaMisuraTemperatura = view.findViewById(R.id.SpinnerUnitTemperatura);

        String UnitaMisura = Home.CaricaImpostazioni("UnitaMisura");
        String UnitaMisuraAltitudine = Home.CaricaImpostazioni("UnitaMisuraAltitudine");
        String UnitaMisuraTemperatura = Home.CaricaImpostazioni("UnitaMisuraTemperatura");
        // The first branch sets all three spinners together from the Setting_MisureAnglosassoni
        // flag and stores a matching skin: index 1 with England, or index 0 with Gold. The else
        // branch maps each stored unit string to its spinner index.
        if (UnitaMisura=="")
        {
            String isMisureAnglosassione = Home.CaricaImpostazioni("Setting_MisureAnglosassoni");
            if (isMisureAnglosassione.equals("OK"))
            {
                spinnerUnitaMisura.setSelection(1);
                spinnerUnitaMisuraAltitudine.setSelection(1);
                spinnerUnitaMisuraTemperatura.setSelection(1);
                Home.SalvaImpostazioni("Skin", "England");
            }
            else {
                spinnerUnitaMisura.setSelection(0);
                spinnerUnitaMisuraAltitudine.setSelection(0);
                spinnerUnitaMisuraTemperatura.setSelection(0);
                Home.SalvaImpostazioni("Skin", "Gold");
            }
        }
        else
        {
            // A stored string that matches none of the listed units leaves that spinner's current
            // selection unchanged.
            if (UnitaMisura.equals("hPa")) spinnerUnitaMisura.setSelection(0);
            else if (UnitaMisura.equals("inHg")) spinnerUnitaMisura.setSelection(1);
            else if (UnitaMisura.equals("mmHg")) spinnerUnitaMisura.setSelection(2);
            else if (UnitaMisura.equals("mbar")) spinnerUnitaMisura.setSelection(3);

            if (UnitaMisuraAltitudine.equals("m")) spinnerUnitaMisuraAltitudine.setSelection(0);
            else if (UnitaMisuraAltitudine.equals("ft")) spinnerUnitaMisuraAltitudine.setSelection(1);

            if (UnitaMisuraTemperatura.equals("c")) spinnerUnitaMisuraTemperatura.setSelection(0);
            else if (UnitaMisuraTemperatura.equals("f")) spinnerUnitaMisuraTemperatura.setSelection(1);
        }


        // Skin

        TextView nomeSkin = view.findViewById(R.id.TWNomeSkin);
        nomeSkin.setText(Home.CaricaImpostazioni("Skin"));

        // Visualizza Andamento
        String isVisulaizzaAndamemto = Home.CaricaImpostazioni("Setting_VisualizzaAndamento");
        ToggleButton SWAndamento = view.findViewById(R.id.SWAndamento);
        // The toggle and Home.isVisualizzaAndamento are set from the same value, so only "OK"
        // turns the trend on.
        if (isVisulaizzaAndamemto.equals("OK"))
        {
            SWAndamento.setChecked(true);
            Home.isVisualizzaAndamento=true;
        }
        else
        {
            SWAndamento.setChecked(false);
            Home.isVisualizzaAndamento=false;
        }

        String isStoricoAutomatico = Home.CaricaImpostazioni("StoricoAutomatico");
        ToggleButton SWStoricoAutomatico = view.findViewById(R.id.SWStoricoAutomatico);
        // Unlike the other toggles, this one is checked for any stored value other than "NO".
        if (isStoricoAutomatico.equals("NO"))
        {
            SWStoricoAutomatico.setChecked(false);
        }
        else
        {
            SWStoricoAutomatico.setChecked(true);
        }

        // With fewer than two history entries the trend toggle is disabled; its checked state
        // stays as loaded above.
        if (Uty.getNElementiStorico()<2) {
            SWAndamento.setEnabled(false);
        }



        // Sempre Attivo
        String isSempreAttivo = Home.CaricaImpostazioni("SempreAttivo");
        ToggleButton SWSempreAttivo = view.findViewById(R.id.SWSempreAttivo);
        if (isSempreAttivo.equals("OK"))
        {
            SWSempreAttivo.setChecked(true);
            Home.SempreAttivo=true;
        }
        else
        {
            SWSempreAttivo.setChecked(false);
            Home.SempreAttivo=false;
        }

        // The alert toggle is stored through AllerteMeteo rather than through the settings keys.
        // Its listener is attached here, so each reload replaces it; turning alerts on while
        // Home.instance exists triggers an immediate check.
        ToggleButton SWAllerte = view.findViewById(R.id.SWAllerte);
        SWAllerte.setChecked(AllerteMeteo.isAttivo(Home.contesto));
        SWAllerte.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AllerteMeteo.setAttivo(Home.contesto, SWAllerte.isChecked());
                if (SWAllerte.isChecked() && Home.instance != null) {
                    Home.instance.ControllaAllerteMeteo();
                }
            }
        });

        // Inglese
        String isForzaInglese = Home.CaricaImpostazioni("Setting_ForzaInglese");
        ToggleButton SWInglese = view.findViewById(R.id.SWForzaInglese);
        // Only the toggle is set here; the forced locale itself is applied by the toggle's click
        // handler.
        if (isForzaInglese.equals("OK"))
        {
            SWInglese.setChecked(true);
        }
        else
        {
            SWInglese.setChecked(false);
        }
    }

    /**
     * Chooses the subscription button style and version suffix from Home.isFree and
     * Home.isAbbonamento. Free and not subscribed gives a blue button and " free"; subscribed and
     * not free gives a green button with the valid-subscription text and the premium string; any
     * other pair hides the button and adds no suffix.
     */
    public void ImpostaPulsanteAbbonamento() {
        String versione = "";
        TextView TWVersione = view.findViewById(R.id.TWVersione);
        Button ButtPassaAVersionePro = view.findViewById(R.id.ButtPassaAVersionePro);

        if (Home.isFree && !Home.isAbbonamento) {
            ButtPassaAVersionePro.setBackgroundResource(R.drawable.butt_azzurro_bucato);
            ButtPassaAVersionePro.setVisibility(View.VISIBLE);
            versione = " free";
        }else if (!Home.isFree && Home.isAbbonamento) {
            versione = " " + getResources().getString(R.string.premium);
            ButtPassaAVersionePro.setBackgroundResource(R.drawable.butt_verde_bucato);
            ButtPassaAVersionePro.setText(getResources().getString(R.string.AbbonamentoValido));
            ButtPassaAVersionePro.setVisibility(View.VISIBLE);
        }else
            ButtPassaAVersionePro.setVisibility(View.GONE);
        // For a free user the label reads the Versione string, then " ver.", the version name and
        // " free".
        TWVersione.setText(getResources().getString(R.string.Versione) + " ver." + Home.getVersionName() + versione);

        TextView textViewGDPR = view.findViewById(R.id.textViewGDPR);
        // The GDPR link is shown only to free users for whom Uty.isEuropeanState returns true.
        if (Home.isFree && Uty.isEuropeanState(contesto)) textViewGDPR.setVisibility(View.VISIBLE);
        else textViewGDPR.setVisibility(View.GONE);
    }


    /**
     * Resets a fixed set of labels from the current resources after the locale changes; text on
     * widgets not listed here keeps its earlier language.
     */
    public void RefreshLabel()
    {
        TextView textView3 = view.findViewById(R.id.textView3); // Titolo Impostazioni
        textView3.setText(getResources().getText(R.string.Impostazioni));
        TextView textView = view.findViewById(R.id.textView); // Altitudine
        textView.setText(getResources().getText(R.string.Altitudine));
        TextView textView4 = view.findViewById(R.id.textView4); // Altitudine Automatica
        textView4.setText(getResources().getText(R.string.AltitudineAutomatica));
        TextView textView5 = view.findViewById(R.id.textView5); // Misure Anglosassone
        textView5.setText(getResources().getText(R.string.UsaMisureAnglosassoni));
        TextView TWMisureAnglosassoni_desc = view.findViewById(R.id.TWMisureAnglosassoni_desc); // Descrizione Misure Anglisassoni
        TWMisureAnglosassoni_desc.setText(getResources().getText(R.string.UsaMisureAnglosassioni_desc));
        TextView twMisuraInHome = view.findViewById(R.id.twMisuraInHome); // Visualizza Andamento
        twMisuraInHome.setText(getResources().getText(R.string.AndamentoHome));
        TextView TWDatiAvanzati = view.findViewById(R.id.TWDatiAvanzati);
        TWDatiAvanzati.setText(getResources().getText(R.string.DatiAvanzati));
        TextView tw44 = view.findViewById(R.id.TW44);
        tw44.setText(getResources().getText(R.string.VotaApp));
        TextView twSempreAttivo = view.findViewById(R.id.twSempreAttivo);
        twSempreAttivo.setText(getResources().getText(R.string.SempreAttivo));
        TextView twAllerte = view.findViewById(R.id.twAllerte);
        twAllerte.setText(getResources().getText(R.string.Allerta_Setting));
        Button ButtPassaAVersionePro = view.findViewById(R.id.ButtPassaAVersionePro);
        ButtPassaAVersionePro.setText(getResources().getText(R.string.PassaAPro));
    }

    /**
     * Asks the platform Geocoder for up to five matches and keeps only the first. It does nothing
     * when no geocoder is present, and an IOException or an empty result leaves the previous
     * coordinates and saved position untouched.
     */
    public void getLocationFromCityName(String addressStr) {
        if (Geocoder.isPresent()) {
            try {
                Geocoder geocoder = new Geocoder(contesto);
                List<Address> addresses = geocoder.getFromLocationName(addressStr, 5);
                if (addresses != null && addresses.size() > 0) {
                    latitudine_geocode = addresses.get(0).getLatitude();
                    longitudine_geocode = addresses.get(0).getLongitude();

                    // The saved value is built by Uty.ComponiDatiPosizione from the two
                    // coordinates as text.
                    Home.SalvaImpostazioni("UltimaPosizioneGeoCode", Uty.ComponiDatiPosizione(""+latitudine_geocode, ""+longitudine_geocode));
                }
            }catch (IOException ex) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impostazioni, container, false);
    }

    @Override
    public void onDestroyView() {
        // Clearing the view lets the null checks in AggiornaNomeSkin and AggiornaLabel catch
        // callbacks that arrive after the view is destroyed.
        view = null;
        super.onDestroyView();
    }

    /**
     * The parameter named view hides the field, but CaricaImpostazioni still works on the field.
     * Selections set in code while loading can also arrive here, so each branch stores exactly the
     * unit string that CaricaImpostazioni maps back to that index.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int id=adapterView.getId();
        if (id == R.id.SpinnerUnit) {
            if (i==0) Home.SalvaImpostazioni("UnitaMisura", "hPa");
            else if (i==1) Home.SalvaImpostazioni("UnitaMisura", "inHg");
            else if (i==2) Home.SalvaImpostazioni("UnitaMisura", "mmHg");
            else if (i==3) Home.SalvaImpostazioni("UnitaMisura", "mbar");

        }
        else if (id == R.id.SpinnerUnitAltitudine) {
            if (i==0) Home.SalvaImpostazioni("UnitaMisuraAltitudine", "m");
            else if (i==1) Home.SalvaImpostazioni("UnitaMisuraAltitudine", "ft");
            // Only an altitude unit change reloads the screen, so the altitude text is rebuilt for
            // the new unit.
            CaricaImpostazioni();
        }
        else if (id == R.id.SpinnerUnitTemperatura) {
            if (i==0) Home.SalvaImpostazioni("UnitaMisuraTemperatura", "c");
            else if (i==1) Home.SalvaImpostazioni("UnitaMisuraTemperatura", "f");
        }

        // Every selection, from any of the three spinners, sets this Home counter to 27.
        Home.contasecondi_AggiornaIcone= 27;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        view = root;
        // The view and context must be stored before the helpers run, because each helper reads
        // widgets through the field and the spinners are built with contesto.
        contesto = requireContext();
        InizializzaSpinner();
        // Uses the Home subscription flags as they stand; only AggiornaLabel rereads them from
        // preferences.
        ImpostaPulsanteAbbonamento();
        // The spinners already have their adapters here, so CaricaImpostazioni can select
        // positions in them.
        CaricaImpostazioni();
        InizializzaEventi();

        // The back callback is tied to the view's lifecycle owner, so it is removed together with
        // the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        });
    }
}
