/*
 * Lets the user pick one of four skins by tapping a row in a list. Each tap stores the choice
 * through Home's settings, sets a Home counter, and then redraws the rows. CaricaImpostazioni
 * reads the stored skin and highlights the matching row. It runs once when the view is created and
 * again after every tap. The view field must be assigned before either helper runs, since both
 * find their rows through it. The back arrow and the system back button both pop the fragment.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class SelectSkin extends Fragment {


    private View view;
    private Context contesto;

    /**
     * Color.parseColor reads eight hex digits as alpha, red, green, blue, so both colours are
     * partly transparent overlays.
     */
    private String colEvidenziato = "#3333b5e5";
    private String colNonEvidenziato = "#11000000";


    // ---------------------------------------------------------
    private void InizializzaEventi() {
        // Rows LLSkin1 to LLSkin4 stand for Gold, England, Antique and Japan in that order.
        // CaricaImpostazioni pairs them with ImgSelect1 to ImgSelect4 in the same order.
        LinearLayout LLGold = view.findViewById(R.id.LLSkin1);
        LinearLayout LLEngland = view.findViewById(R.id.LLSkin2);
        LinearLayout LLAntique = view.findViewById(R.id.LLSkin3);
        LinearLayout LLJapan = view.findViewById(R.id.LLSkin4);

        LLGold.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The value is saved before CaricaImpostazioni runs, so the redraw reads the new
                // choice and highlights the row just tapped.
                Home.SalvaImpostazioni("Skin", "Gold");
                Home.contasecondi_AggiornaIcone=27;
                CaricaImpostazioni();
            }
        });

        LLEngland.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Home.SalvaImpostazioni("Skin", "England");
                Home.contasecondi_AggiornaIcone=27;
                CaricaImpostazioni();
            }
        });

        LLAntique.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Home.SalvaImpostazioni("Skin", "Antique");
                Home.contasecondi_AggiornaIcone=27;
                CaricaImpostazioni();
            }
        });


        LLJapan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Home.SalvaImpostazioni("Skin", "Japan");
                Home.contasecondi_AggiornaIcone=27;
                CaricaImpostazioni();
            }
        });

        // --------------
        ImageView ImgBack = view.findViewById(R.id.imgBack);
        ImgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chiudi();
            }
        });

    }

    // ---------------------------------------------------------
    private void CaricaImpostazioni()
    {
        // The stored skin name decides which row gets the highlight.
        String strSCkin = Home.CaricaImpostazioni("Skin");

        LinearLayout LLGold = view.findViewById(R.id.LLSkin1);
        LinearLayout LLEngland = view.findViewById(R.id.LLSkin2);
        LinearLayout LLAntique = view.findViewById(R.id.LLSkin3);
        LinearLayout LLJapan = view.findViewById(R.id.LLSkin4);

        ImageView IGold = view.findViewById(R.id.ImgSelect1);
        ImageView IEngland = view.findViewById(R.id.ImgSelect2);
        ImageView IAntique = view.findViewById(R.id.ImgSelect3);
        ImageView IJapan = view.findViewById(R.id.ImgSelect4);

        // All four rows are reset first so that only one ends up highlighted. Without this, the
        // row chosen earlier would stay marked after a new tap.
        LLGold.setBackgroundColor(Color.parseColor(colNonEvidenziato));
        IGold.setImageResource(R.drawable.boxskin);

        LLEngland.setBackgroundColor(Color.parseColor(colNonEvidenziato));
        IEngland.setImageResource(R.drawable.boxskin);

        LLAntique.setBackgroundColor(Color.parseColor(colNonEvidenziato));
        IAntique.setImageResource(R.drawable.boxskin);

        LLJapan.setBackgroundColor(Color.parseColor(colNonEvidenziato));
        IJapan.setImageResource(R.drawable.boxskin);


        // The match is exact and case-sensitive. Any other string, such as "Gold" or an unknown
        // name, falls through to the Gold row.
        if (strSCkin.equals("England"))
        {
            LLEngland.setBackgroundColor(Color.parseColor(colEvidenziato));
            IEngland.setImageResource(R.drawable.boxskin_s);
        }
        else if (strSCkin.equals("Antique"))
        {
            LLAntique.setBackgroundColor(Color.parseColor(colEvidenziato));
            IAntique.setImageResource(R.drawable.boxskin_s);
        }
        else if (strSCkin.equals("Japan"))
        {
            LLJapan.setBackgroundColor(Color.parseColor(colEvidenziato));
            IJapan.setImageResource(R.drawable.boxskin_s);
        }
        else {
            LLGold.setBackgroundColor(Color.parseColor(colEvidenziato));
            IGold.setImageResource(R.drawable.boxskin_s);
        }


    }

    // ---------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_skin, container, false);
    }

    // ---------------------------------------------------------
    @Override
    public void onDestroyView() {
        // Releases the inflated view so the fragment does not hold it after the view is destroyed.
        view = null;
        super.onDestroyView();
    }

    // ---------------------------------------------------------
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Must come before CaricaImpostazioni and InizializzaEventi, because both call
        // findViewById on this field.
        this.view = view;

        contesto = requireContext();

        CaricaImpostazioni();

        InizializzaEventi();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        };
        // Bound to the view lifecycle, so the callback is dropped together with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    // ---------------------------------------------------------
    private void chiudi()
    {
        // Pops the top back stack entry and returns to the previous screen.
        getParentFragmentManager().popBackStack();
    }


}
