/*
 * Shows a privacy consent screen. Accepting or declining stores "OK" or "NO" under "GDPR" through
 * Home.SalvaImpostazioni, then shows an in-layout message panel with matching text. The panel's OK
 * button and the back button pop the fragment, and a link opens the privacy page in an external
 * viewer.
 */
package barometer.ffz.com.barometer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class Gdpr extends Fragment {
    private View view;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gdpr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.view = view;
        InizializzaEventi();

        // Aggiungi il callback per il bottone indietro al ViewLifecycleOwner
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        });
    }

    /**
     * Public and static, so other code can read or change the page address without an instance.
     */
    public static String url_gdpr = "https://privacy.example/privacyapp/privacyBarometro.htm";

    private void chiudi() {
        getParentFragmentManager().popBackStack();
    }

    public void InizializzaEventi() {
        // Pulsante si, accetto
        Button ButtSiAccetto = view.findViewById(R.id.ButtSiAccetto);
        ButtSiAccetto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is saved before the panel appears, so it stays stored even if the
                // user then leaves with back instead of OK.
                Home.SalvaImpostazioni("GDPR", "OK");
                MessBox_Show(1);
            }
        });
        // No, non accetto
        TextView TWNonAccetto = view.findViewById(R.id.TWNonAccetto);
        TWNonAccetto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.SalvaImpostazioni("GDPR", "NO");
                MessBox_Show(2);
            }
        });
        // Pulsante OK del messaggio
        TextView MessBox_ButtOK = view.findViewById(R.id.MessBox_ButtOK);
        MessBox_ButtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel's OK closes the whole screen, not just the panel.
                chiudi();
            }
        });
        // Scopri di più
        TextView TWScopridiPiu = view.findViewById(R.id.TWScopridiPiu);
        TWScopridiPiu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened with ACTION_VIEW, so whichever app handles the address shows the page
                // outside this app.
                Uri uri = Uri.parse(url_gdpr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * 1 shows the accept text and 2 the decline text; any other value leaves the previous text but
     * still shows the panel.
     */
    private void MessBox_Show(int iTipo) {
        TextView MessBox_Testo = view.findViewById(R.id.MessBox_Testo);
        if (iTipo == 1) {
            MessBox_Testo.setText(getResources().getString(R.string.GDPR_Si_desc));
        } else if (iTipo == 2) {
            MessBox_Testo.setText(getResources().getString(R.string.GDPR_No_desc));
        }
        LinearLayout LayoutMessBox = view.findViewById(R.id.LayoutMessBox);
        LayoutMessBox.setVisibility(View.VISIBLE);
    }

    private void MessBox_Hide() {
        LinearLayout LayoutMessBox = view.findViewById(R.id.LayoutMessBox);
        LayoutMessBox.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Clears the layout reference once its views are destroyed.
        view = null;
        super.onDestroyView();
    }
}
