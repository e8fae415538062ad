/*
 * Runs a swipeable onboarding guide as a fragment: a static step counter, passo, selects which
 * title, text and image RicaricaSchermata shows, and PassoAvanti and PassoIndietro move it on
 * swipes, remapping the gaps so steps 1–7 lead to a settings page at 10 and an exit at 11. Step 6
 * holds a location-permission panel whose button launches runtime permission requests.
 * onRequestPermissionsResult reads the answers, may chain a background-location request, and
 * redraws the status icons through AggiornaStatoPermessi. The settings page holds three unit
 * spinners whose choices are written through Home.SalvaImpostazioni. onViewCreated must store the
 * view and context before wiring listeners and drawing the first screen, since the other methods
 * read them.
 */
package barometer.ffz.com.barometer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/**
 * Acts as the selection listener for all three unit spinners itself; onItemSelected tells them
 * apart by the parent view's id.
 */
public class Tutorial extends Fragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Request codes passed to requestPermissions, on which onRequestPermissionsResult branches.
     * The foreground code covers coarse plus fine location and the background code covers only
     * ACCESS_BACKGROUND_LOCATION; results with any other code are ignored.
     */
    public static final int REQUEST_CODE_PERMISSIONS_FOREGROUND = 101;
    public static final int REQUEST_CODE_PERMISSIONS_BACKGROUND = 191;

    /**
     * This is reassigned in every onViewCreated. It is read by the swipe listener, the spinners
     * and the permission requests.
     */
    private Context contesto;

    /**
     * Static, so the current step outlives this fragment instance and a reopened guide resumes
     * from it. Each path here that calls chiudi first sets it back to 1, but onDestroyView does
     * not. Screens exist for 1–7, 10, 11 and 98–100.
     */
    public static int passo = 1;
    /**
     * When true, reaching step 10 closes the guide instead of showing the settings page;
     * onDestroyView clears it.
     */
    public static boolean isGuida = false;
    /**
     * Root view stored in onViewCreated and nulled in onDestroyView; most methods dereference it
     * without checking, so they may run only while the view exists.
     */
    private View view;
    /**
     * Set by either permission-request method; once true, step 6 lets the user swipe on even if
     * permissions were refused. It is per instance, so a new fragment starts with false again.
     */
    private boolean mascheraMostrata = false;

    /**
     * Wires the swipe gestures, the finish text and the permission button; view and contesto must
     * already be set.
     */
    private void InizializzaEventi()
    {
        final LinearLayout mainView = view.findViewById(R.id.LLayout);

        // Swiping right goes back a step and swiping left goes forward; vertical swipes do
        // nothing.
        mainView.setOnTouchListener(new OnSwipeTouchListener(contesto)
        {
            public void onSwipeRight() { PassoIndietro(); }
            public void onSwipeLeft() { PassoAvanti(); }
            public void onSwipeBottom() {}
            public void onSwipeTop() {}
        });

        TextView twFine = view.findViewById(R.id.TWFine);

        // Finishing from the settings page marks the tutorial as done and resets the step; unlike
        // step 11 in RicaricaSchermata, it leaves Home.nonAnimare unchanged.
        twFine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Home.SalvaImpostazioni("Tutorial", "OK");
                passo = 1;
                chiudi();
            }
        });

        Button b = view.findViewById(R.id.ButtConcediPermessi);

        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The boolean result is ignored; the outcome of any dialog this launches arrives
                // later in onRequestPermissionsResult.
                requestLocationPermission();
            }
        });
    }

    /**
     * Binds each spinner to its string-array resource with this fragment as listener;
     * onItemSelected relies on the array order, so reordering a resource changes which setting
     * each position saves.
     */
    private void InizializzaSpinner()
    {
        //Unità di misura
        Spinner spinner1 = view.findViewById(R.id.SpinnerUnit);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(contesto, R.array.unita_misura, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setOnItemSelectedListener(this);
        spinner1.setAdapter(adapter1);

        //Unità di misura altitudine
        Spinner spinner2 = view.findViewById(R.id.SpinnerUnitAltitudine);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(contesto, R.array.unita_misura_altitudine, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setOnItemSelectedListener(this);
        spinner2.setAdapter(adapter2);

        //Unità di misura temperatura
        Spinner spinner3 = view.findViewById(R.id.SpinnerUnitTemperatura);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(contesto, R.array.unita_misura_temperatura, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setOnItemSelectedListener(this);
        spinner3.setAdapter(adapter3);
    }

    /**
     * Closes the guide by popping the parent fragment manager's back stack; every caller resets
     * passo to 1 first.
     */
    private void chiudi()
    {
        //Torno indietro
        getParentFragmentManager().popBackStack();
    }

    /**
     * Reports whether every location permission the device version needs is granted: coarse and
     * fine, plus background from Android 10 (Q) on. Any exception, such as requireContext failing
     * on a detached fragment, yields false.
     */
    private boolean isPermessiCompleti()
    {
        boolean stato = false;

        try
        {
            Context context = requireContext();

            boolean isPermessiconcessi = false;
            boolean coarse = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean fine = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            if (coarse && fine) { isPermessiconcessi = true; }

            // Below Q there is no separate background permission, so the foreground grants alone
            // decide the result.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                boolean background = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (isPermessiconcessi && background)
                {
                    stato = true;
                }
            }
            else { stato = isPermessiconcessi; }
        }
        catch (Exception ignored) {}

        return stato;
    }

    /**
     * Launches at most one system dialog per call: coarse and fine together if either is missing,
     * otherwise background on Q and later. Returns true only when nothing needed asking; when a
     * dialog is launched it returns false, because the answer comes back through
     * onRequestPermissionsResult.
     */
    private boolean requestLocationPermission()
    {
        boolean stato = false;

        Context context = contesto;

        // Set before any check, so it holds even when no dialog is launched because everything is
        // already granted.
        mascheraMostrata = true;  //La richiesta è stata mostrata, quindi si può andare avanti anche senza tutti i permessi

        boolean coarse = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean fine = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        //Se non ho i GPS normali me li chiedo
        if (!coarse || !fine)
        {
            // Coarse and fine are asked together: from Android 12 a request for fine alone is
            // ignored, and the check above needs both before it moves on to the background request.
            String[] permessi = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

            //Permessi immissione
            requestPermissions(permessi, REQUEST_CODE_PERMISSIONS_FOREGROUND);
        }
        else  //Ho i permessi foreground, vedo se ho il background
        {
            // Records foreground location as granted every time this branch runs, even when
            // nothing else changes.
            Home.SalvaImpostazioni("PermessiGPS_foreground", "OK");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                boolean backgroundPermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (backgroundPermission)
                {
                    stato = true;
                }
                else
                {
                    //Chiedo il background
                    String[] permessi = { Manifest.permission.ACCESS_BACKGROUND_LOCATION };

                    //Permessi immissione
                    requestPermissions(permessi, REQUEST_CODE_PERMISSIONS_BACKGROUND);
                }
            }
            else { stato = true; }
        }

        return stato;
    }

    /**
     * Second stage of the request chain, called from onRequestPermissionsResult. It asks only for
     * background location and does nothing, returning false, while coarse or fine is still
     * missing, for example after the user allowed only approximate location.
     */
    private boolean requestLocationPermissionBackground()
    {
        boolean stato = false;

        Context context = contesto;

        mascheraMostrata = true;  //La richiesta è stata mostrata, quindi si può andare avanti anche senza tutti i permessi

        boolean coarse = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean fine = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        //Chiedo solo il background, e solo se ho già i permessi foreground
        if (coarse && fine)
        {
            Home.SalvaImpostazioni("PermessiGPS_foreground", "OK");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                boolean backgroundPermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (backgroundPermission)
                {
                    stato = true;
                }
                else
                {
                    //Chiedo il background
                    String[] permessi = { Manifest.permission.ACCESS_BACKGROUND_LOCATION };

                    //Permessi immissione
                    requestPermissions(permessi, REQUEST_CODE_PERMISSIONS_BACKGROUND);
                }
            }
            else { stato = true; }
        }

        return stato;
    }

    /**
     * Redraws the two status icons, the warning text and the grant button on the permissions panel
     * from the live permission state. It can be called at any time because it exits quietly when
     * the view is gone, the fragment is detached, a widget is missing or any call throws.
     */
    public void AggiornaStatoPermessi()
    {
        try
        {
            if (view != null && isAdded())
            {
                boolean stato_fore = false, stato_back = false;

                ImageView imgStatoPosizione = view.findViewById(R.id.imgStatoPosizione);
                ImageView imgStatoPosizioneSempre = view.findViewById(R.id.imgStatoPosizioneSempre);
                TextView twInfoStatoSempre = view.findViewById(R.id.TWAvvisoPosizioneSempre);

                if (imgStatoPosizione == null || imgStatoPosizioneSempre == null || twInfoStatoSempre == null)
                {
                    return;
                }

                Context context = requireContext();

                boolean coarse = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                boolean fine = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (coarse && fine) { stato_fore = true; }

                stato_back = stato_fore;  //Nelle versioni precedenti il background segue il foreground

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)  //Ho il background nelle nuove versioni
                {
                    stato_back = false;  //spengo automaticamente in quanto controllo il background

                    // On Q and later, background counts only when foreground is also granted, so
                    // the second icon is never ok while the first shows an error.
                    if (stato_fore)
                    {
                        stato_back = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                    }
                }

                imgStatoPosizione.setImageResource((stato_fore) ? R.drawable.ico_ok : R.drawable.ico_error);
                imgStatoPosizioneSempre.setImageResource((stato_back) ? R.drawable.ico_ok : R.drawable.ico_error);
                // The warning shows while background is missing, and the button hides only once
                // both are granted. For example, on Q with coarse and fine granted but background
                // refused, the first icon is ok, the second is an error, and both the warning and
                // the button stay visible.
                twInfoStatoSempre.setVisibility((stato_back) ? View.GONE : View.VISIBLE);

                Button b = view.findViewById(R.id.ButtConcediPermessi);

                if (b != null)
                {
                    b.setVisibility((stato_fore && stato_back) ? View.GONE : View.VISIBLE);
                }
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Resets the seven progress dots to off and lights the one matching passo for steps 1–7. At
     * step 10 it instead hides the dots and the icon and shows the settings layout and the finish
     * text. For any other value all dots stay visible and off.
     */
    public void ImpostaPuntino()
    {
        TextView twFine = view.findViewById(R.id.TWFine);

        //Inizio a cambiare le cose
        LinearLayout llImpostazione = view.findViewById(R.id.LLImpostazione);

        ImageView imgIcona = view.findViewById(R.id.imgIcona);

        ImageView img1 = view.findViewById(R.id.img_step1);
        ImageView img2 = view.findViewById(R.id.img_step2);
        ImageView img3 = view.findViewById(R.id.img_step3);
        ImageView img4 = view.findViewById(R.id.img_step4);
        ImageView img5 = view.findViewById(R.id.img_step5);
        ImageView img6 = view.findViewById(R.id.img_step6);
        ImageView img7 = view.findViewById(R.id.img_step7);

        img1.setVisibility(View.VISIBLE);
        img2.setVisibility(View.VISIBLE);
        img3.setVisibility(View.VISIBLE);
        img4.setVisibility(View.VISIBLE);
        img5.setVisibility(View.VISIBLE);
        img6.setVisibility(View.VISIBLE);
        img7.setVisibility(View.VISIBLE);

        imgIcona.setVisibility(View.VISIBLE);
        twFine.setVisibility(View.GONE);
        llImpostazione.setVisibility(View.GONE);

        img1.setImageResource(R.drawable.punto_spento);
        img2.setImageResource(R.drawable.punto_spento);
        img3.setImageResource(R.drawable.punto_spento);
        img4.setImageResource(R.drawable.punto_spento);
        img5.setImageResource(R.drawable.punto_spento);
        img6.setImageResource(R.drawable.punto_spento);
        img7.setImageResource(R.drawable.punto_spento);

        if (passo == 1) { img1.setImageResource(R.drawable.punto_acceso); }
        if (passo == 2) { img2.setImageResource(R.drawable.punto_acceso); }
        if (passo == 3) { img3.setImageResource(R.drawable.punto_acceso); }

        if (passo == 4) { img4.setImageResource(R.drawable.punto_acceso); }
        if (passo == 5) { img5.setImageResource(R.drawable.punto_acceso); }
        if (passo == 6) { img6.setImageResource(R.drawable.punto_acceso); }
        if (passo == 7) { img7.setImageResource(R.drawable.punto_acceso); }

        if (passo == 10)
        {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
            img5.setVisibility(View.GONE);
            img6.setVisibility(View.GONE);
            img7.setVisibility(View.GONE);

            imgIcona.setVisibility(View.GONE);
            llImpostazione.setVisibility(View.VISIBLE);
            twFine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every view creation, so Setting_AltitudineAuto is stored as OK each time the guide
     * opens, whatever it held before.
     */
    public void ImpostaVariabiliSistema()
    {
        Home.SalvaImpostazioni("Setting_AltitudineAuto", "OK");
    }

    /**
     * Advances the step and redraws. Step 6 holds until a request has been shown or all
     * permissions are granted. The gaps are skipped: 7 moves to 8, which is remapped to 10, and 10
     * moves to 11, which ends the guide. On the separate 98–100 track, 100 moves to 101, which is
     * remapped to 11.
     */
    public void PassoAvanti()
    {
        if (passo == 6) //Passo dei permessi
        {
            //Se la richiesta è già stata mostrata posso andare avanti, altrimenti non vado avanti se non ho tutti i permessi
            if (mascheraMostrata || isPermessiCompleti()) { passo++; }
        }
        else { passo++; }

        if (passo == 8) { passo = 10; }

        if (passo == 101) { passo = 11; }

        RicaricaSchermata();
    }

    /**
     * Moves back one step and redraws, keeping passo off values that have no screen. 10 falls to
     * 9, which is remapped to 7. 98 falls to 97, which is caught by the 91–97 range and held at
     * 98, so that track cannot drop into the main steps. Step 1 stays at 1.
     */
    public void PassoIndietro()
    {
        passo--;

        if (passo == 9) { passo = 7; }

        if (passo > 90 && passo < 98) { passo = 98; }

        if (passo < 1) { passo = 1; }

        RicaricaSchermata();
    }

    /**
     * Draws the screen for the current passo by setting the title, body text and icon, then
     * updates the dots for the numbered steps. Step 11, and step 10 in guide mode, close the
     * fragment instead of drawing. Values with no branch leave the texts as they were.
     */
    public void RicaricaSchermata()
    {
        ImageView imgIcona = view.findViewById(R.id.imgIcona);
        TextView t1 = view.findViewById(R.id.TWTitolo);
        TextView t2 = view.findViewById(R.id.TWTesto);

        LinearLayout ll_PermessiPosizione = view.findViewById(R.id.LLConcediPermessi);  //Visibile solo al passo dei permessi

        ll_PermessiPosizione.setVisibility(View.GONE);

        if (passo == 1)
        {
            t1.setText(getResources().getText(R.string.Step1));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.prima_info));
            t2.setText(getResources().getString(R.string.Step1_desc));
            ImpostaPuntino();
        }
        else if (passo == 2)
        {
            t1.setText(getResources().getText(R.string.Step2));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.seconda_info));
            t2.setText(getResources().getString(R.string.Step2_desc));
            ImpostaPuntino();
        }
        else if (passo == 3)
        {
            t1.setText(getResources().getText(R.string.Step3));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.terza_info));
            t2.setText(getResources().getString(R.string.Step3_desc));
            ImpostaPuntino();
        }
        else if (passo == 4)
        {
            t1.setText(getResources().getText(R.string.Step3b));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.quarta_info));
            t2.setText(getResources().getString(R.string.Step3b_desc));
            ImpostaPuntino();
        }
        else if (passo == 5)
        {
            t1.setText(getResources().getText(R.string.Step3c));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.quinta_info));
            t2.setText(getResources().getString(R.string.Step3c_desc));
            ImpostaPuntino();
        }
        else if (passo == 6)
        {
            t1.setText(getResources().getText(R.string.Step6));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.sesta_info));
            t2.setText(getResources().getString(R.string.Step6_desc));

            ll_PermessiPosizione.setVisibility(View.VISIBLE);
            // Refreshing here keeps the icons current whenever step 6 is reached by swiping, not
            // only on resume.
            AggiornaStatoPermessi();
            ImpostaPuntino();
        }
        else if (passo == 7 || passo == 100)
        {
            t1.setText(getResources().getText(R.string.Step7));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.allerte_info));
            t2.setText(getResources().getString(R.string.Step7_desc));
            if (passo == 7) { ImpostaPuntino(); }
        }
        else if (passo == 10)
        {
            // In guide mode the settings page is skipped: swiping past step 7 reaches 10, which
            // closes at once.
            if (isGuida)
            {
                passo = 1;
                chiudi();
            }
            else
            {
                t1.setText(getResources().getText(R.string.Step4));
                imgIcona.setVisibility(View.GONE);
                t2.setText(getResources().getString(R.string.Step4_desc));
                ImpostaPuntino();
            }
        }
        else if (passo == 11)
        {
            //Finisco
            Home.SalvaImpostazioni("Tutorial", "OK");

            Home.nonAnimare = false;

            passo = 1;
            chiudi();
        }
        else if (passo == 98)
        {
            t1.setText(getResources().getText(R.string.Step3c));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.quinta_info));
            t2.setText(getResources().getString(R.string.Step3c_desc));
        }
        else if (passo == 99)
        {
            t1.setText(getResources().getText(R.string.Step3b));
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.quarta_info));
            t2.setText(getResources().getString(R.string.Step3b_desc));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tutorial, container, false);
    }

    /**
     * Restores the banner hidden in onViewCreated, leaves guide mode, and drops the view so that
     * AggiornaStatoPermessi and the permission callback stop using it; passo is kept.
     */
    @Override
    public void onDestroyView() {

        MainPage.MostraBanner(true);

        isGuida = false;

        view = null;

        super.onDestroyView();
    }

    /**
     * Maps each spinner position to saved settings, relying on the order of the matching array
     * resource; positions beyond those handled save nothing. The pressure unit also picks a skin:
     * inHg sets England, and the other three units set Gold.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        int parentId = parent.getId();

        if (parentId == R.id.SpinnerUnit)
        {
            if (pos == 0)
            {
                Home.SalvaImpostazioni("UnitaMisura", "hPa");
                Home.SalvaImpostazioni("Skin", "Gold");
            }
            else if (pos == 1)
            {
                Home.SalvaImpostazioni("UnitaMisura", "inHg");
                Home.SalvaImpostazioni("Skin", "England");
            }
            else if (pos == 2)
            {
                Home.SalvaImpostazioni("UnitaMisura", "mmHg");
                Home.SalvaImpostazioni("Skin", "Gold");
            }
            else if (pos == 3)
            {
                Home.SalvaImpostazioni("UnitaMisura", "mbar");
                Home.SalvaImpostazioni("Skin", "Gold");
            }
        }
        //Unità di misura altitudine
        else if (parentId == R.id.SpinnerUnitAltitudine)
        {
            if (pos == 0)
            {
                Home.SalvaImpostazioni("UnitaMisuraAltitudine", "m");
            }
            else if (pos == 1)
            {
                Home.SalvaImpostazioni("UnitaMisuraAltitudine", "ft");
            }
        }
        //Unità di misura temperatura
        else if (parentId == R.id.SpinnerUnitTemperatura)
        {
            if (pos == 0)
            {
                Home.SalvaImpostazioni("UnitaMisuraTemperatura", "c");
            }
            else if (pos == 1)
            {
                Home.SalvaImpostazioni("UnitaMisuraTemperatura", "f");
            }
        }

        Home.contasecondi_AggiornaIcone = 27;  //Aggiorno le icone dopo tot secondi

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Handles both request codes. Foreground results are read first and may chain the background
     * request; control then falls through to the shared block, which reads the same arrays again
     * and colours the button. Background results go straight to that block, and any other code
     * returns at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_CODE_PERMISSIONS_FOREGROUND)
        {
            boolean background = false;
            int incremento = 0;

            // Walks the answers in order: a denied coarse or fine stops the scan, while any grant
            // sets incremento. So coarse granted and then fine refused still leaves incremento at
            // 1, and the chained background request then does nothing because fine is missing. An
            // empty result, as when the dialog is interrupted, leaves it at 0.
            for (int i = 0; i < permissions.length; i++)
            {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    if (grantResults[i] < PackageManager.PERMISSION_GRANTED)
                    {
                        break;
                    }
                    else
                    {
                        incremento = 1;
                    }
                }
                else if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[i] >= PackageManager.PERMISSION_GRANTED)
                {
                    incremento = 1;
                    background = true;
                }
            }

            if (incremento == 1)
            {
                if (background)
                {
                    Button b = view.findViewById(R.id.ButtConcediPermessi);
                    b.setText(getResources().getString(R.string.PermessiConcessi) + "!");
                    b.setBackgroundResource(R.drawable.butt_verde_bucato);
                }
                else  //Permessi in background
                {
                    requestLocationPermissionBackground();
                }
            }

            // Only a result with no grant at all marks foreground as NO.
            if (incremento == 0)
            {
                Home.SalvaImpostazioni("PermessiGPS_foreground", "NO");
            }

            //Occhio a non farla prima sennò aggiorna male
            AggiornaStatoPermessi();
        }
        else if (requestCode != REQUEST_CODE_PERMISSIONS_BACKGROUND)
        {
            return;
        }

        //Eseguito anche dopo la richiesta foreground
        boolean background = false;
        int incremento = 0;

        for (int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                if (grantResults[i] < PackageManager.PERMISSION_GRANTED)
                {
                    break;
                }
                else
                {
                    incremento = 1;
                }
            }
            else if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[i] >= PackageManager.PERMISSION_GRANTED)
            {
                incremento = 1;
                background = true;
            }
        }

        // Before Q, a foreground grant counts as full access, so the button can turn green without
        // any background answer.
        boolean primaDiQ = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q);

        // The view may already be gone when the result arrives; everything below uses it, so
        // processing stops here.
        if (view == null) { return; }

        Button b = view.findViewById(R.id.ButtConcediPermessi);

        // For example, with the foreground code and both grants on a device below Q, incremento is
        // 1 and primaDiQ is true, so the button shows the granted text on the green background.
        if (incremento == 1)
        {
            if (background || primaDiQ)
            {
                b.setText(getResources().getString(R.string.PermessiConcessi) + "!");
                b.setBackgroundResource(R.drawable.butt_verde_bucato);
            }
            else if (requestCode == REQUEST_CODE_PERMISSIONS_BACKGROUND)  //Permessi in background; dopo il foreground la richiesta è già aperta
            {
                b.setText(getResources().getString(R.string.PermessiNonConcessi) + "!");
                b.setBackgroundResource(R.drawable.butt_rosso_bucato);

                requestLocationPermissionBackground();  //Provo a chiederli lo stesso
            }
        }

        //Occhio a non farla prima sennò aggiorna male
        AggiornaStatoPermessi();
    }

    /**
     * Refreshes the permission panel each time the fragment resumes, since grants can change while
     * it is not in the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        AggiornaStatoPermessi();
    }

    /**
     * Order matters: view and contesto must be stored before InizializzaEventi and
     * RicaricaSchermata read them. The first screen is drawn from the static passo, so a reopened
     * guide resumes at its last step. The banner is hidden here and restored in onDestroyView.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        view = v;
        contesto = requireContext();
        MainPage.MostraBanner(false);
        InizializzaEventi();
        RicaricaSchermata();
        InizializzaSpinner();
        ImpostaVariabiliSistema();

        //Se premo il tasto indietro
        OnBackPressedCallback callback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                passo = 1;
                chiudi();
            }
        };

        // Registering with the view's lifecycle owner removes the callback when the view is
        // destroyed. Back always leaves the guide and resets passo to 1 rather than stepping back.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

    }

}
