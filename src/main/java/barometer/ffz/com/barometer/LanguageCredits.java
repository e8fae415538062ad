/*
 * Shows the static language credits layout and closes itself by popping the parent fragment
 * manager's back stack, either from the back arrow or from the system back button.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LanguageCredits extends Fragment {
    private View view;
    private Context contesto;

    private void InizializzaEventi()
    {
        ImageView imgBack = view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chiudi();
            }
        });
    }

    private void chiudi()
    {
        // Popping the back stack returns to whatever screen lies below this one on that stack.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.language_credits, container, false);
    }

    @Override
    public void onDestroyView() {
        view = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        view = root;
        contesto = requireContext();
        InizializzaEventi();

        // The callback is bound to the view lifecycle owner, so it stops handling back presses
        // once the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        });
    }
}
