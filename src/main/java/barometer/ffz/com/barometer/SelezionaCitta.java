/*
 * Looks up a typed city name with Android's Geocoder and, once the user confirms, saves the first
 * match as the new position. The Ok button starts a lookup. Its result reaches addresses on the
 * main thread, the first match is shown, and the Select button is shown or hidden to suit. The
 * Select button copies the first address into the static coordinates, saves it through
 * Home.SalvaImpostazioni, sets two Home fields and closes the screen. Both handlers use addresses,
 * and both run on the main thread.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.List;

public class SelezionaCitta extends Fragment {

    private View view;
    private Context contesto;

    /**
     * Both stay -1 until a lookup finds something. They are written when a result arrives and
     * again when Select is pressed.
     */
    public static double longitudine_geocode = -1;
    public static double latitudine_geocode = -1;

    /**
     * Null before the first lookup and after a failed one. Otherwise it holds the geocoder's
     * matches, at most 5.
     */
    List<Address> addresses = null;



    // ---------------------------------------------------------
    private void chiudi()
    {
        getParentFragmentManager().popBackStack();
    }


    // ---------------------------------------------------
    public void InizializzaEventi()
    {
        ImageView ImgBack = view.findViewById(R.id.imgBack);
        ImgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chiudi();
            }
        });

        Button ButtOk = view.findViewById(R.id.ButtOk);
        ButtOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text goes to the geocoder exactly as typed. It is not trimmed, and an empty
                // field is sent as well.
                String strName = ((EditText)view.findViewById(R.id.EDCitta)).getText().toString();

                getLocationFromCityName(strName);
            }
        });

        Button ButtSeleziona = view.findViewById(R.id.ButtSeleziona);
        ButtSeleziona.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // If no lookup has run yet or none matched, a tap does nothing and the screen
                // stays open.
                if ((addresses!=null) && (addresses.size()>0))
                {
                    // Takes the same first address that the lookup displayed. Each double becomes
                    // text by concatenation (for example 45.46 + "" gives "45.46") before
                    // Uty.ComponiDatiPosizione combines the two for storage.
                    SelezionaCitta.latitudine_geocode = addresses.get(0).getLatitude();
                    SelezionaCitta.longitudine_geocode = addresses.get(0).getLongitude();

                    // --------------------------- Salvo la posizione in formato Geocode
                    Home.SalvaImpostazioni("UltimaPosizioneGeoCode", Uty.ComponiDatiPosizione(SelezionaCitta.latitudine_geocode + "", SelezionaCitta.longitudine_geocode + ""));
                    Home.aggiornaPosizione = true;
                    Home.contasecondi_ScaricaMeteoWeb = 895;

                    // Closes only after the position has been saved, so the previous screen can
                    // read the new value.
                    chiudi();
                }

            }
        });

    }


    //--------------------------------------------
    public void getLocationFromCityName(String regionName) {



        // With no geocoder on the device, pressing Ok does nothing and the result text and the
        // Select button keep their current state.
        if (Geocoder.isPresent()) {
            Geocoder gc = new Geocoder(contesto);
            // Old results are cleared first. A lookup that fails with IOException (e.g. no
            // network) is shown as no city found, so the select button is hidden.
            if (addresses!=null) {addresses.clear();}
            // Asks for at most 5 results. The call blocks until the geocoder answers, so it runs
            // on its own thread and the result is shown on the main thread, if the view is still there.
            new Thread(() -> {
                List<Address> trovati = null;
                try {
                    trovati = gc.getFromLocationName(regionName, 5); // get the found Address Objects
                } catch (IOException e) {
                }
                final List<Address> risultato = trovati;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // onDestroyView sets view to null, so a result that arrives after the user has
                    // left is thrown away rather than touching a gone layout.
                    if (view == null) return;
                    addresses = risultato;

                    TextView TWRisultato = view.findViewById(R.id.TWRisultato);
                    Button ButtSeleziona = view.findViewById(R.id.ButtSeleziona);

                    if ((addresses!=null) && (addresses.size()>0)) {
                        Address a =  addresses.get(0);
                        // String concatenation turns any missing address part into the text "null"
                        // on its line.
                        String DatoVis = a.getLocality()+"\r\n"+ a.getSubAdminArea();
                        DatoVis = DatoVis + "\r\n"+ a.getAdminArea();
                        DatoVis = DatoVis + "\r\n"+ a.getCountryName();

                        TWRisultato.setText(DatoVis);
                        ButtSeleziona.setVisibility(Button.VISIBLE);
                    }else
                    {
                        TWRisultato.setText(getResources().getString(R.string.NessunaCitta));
                        ButtSeleziona.setVisibility(Button.GONE);
                    }

                    // The statics are updated here as well, so they hold the latest first match
                    // even if Select is never pressed.
                    if ((addresses!=null) && (addresses.size()>0)) {
                        latitudine_geocode = addresses.get(0).getLatitude(); // set LatitudeValue from Address
                        longitudine_geocode = addresses.get(0).getLongitude(); // set LongitudeValue from Address
                    }
                });
            }).start();
        }
    }


    // ---------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_city, container, false);
    }

    // ---------------------------------------------------------
    @Override
    public void onDestroyView() {
        // Clearing view here is what lets a pending lookup callback see that the screen is gone.
        view = null;
        super.onDestroyView();
    }

    // ---------------------------------------------------------
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        this.view = view;

        contesto = requireContext();

        InizializzaEventi();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }
}
