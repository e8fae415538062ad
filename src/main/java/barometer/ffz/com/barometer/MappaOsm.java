/*
 * Shows an osmdroid map centred on the position copied from Home, at zoom 19, with one marker at
 * that point. onViewCreated fills the static contesto, latitudineMap and longitudineMap before it
 * calls RefreshMapNew, which reads all three to build the map. The pause, resume and destroy-view
 * callbacks pass the lifecycle on to the MapView while it exists. A back press or a denied
 * permission pops this fragment off the back stack.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MappaOsm extends Fragment {

    private View view;
    /**
     * Null until RefreshMapNew finds the view and again after onDestroyView, which is why
     * onResume, onPause and onDestroyView test it first.
     */
    MapView map = null;
    public static Context contesto;

    /**
     * Both stay -1 until onViewCreated copies Home's coordinates into them.
     */
    public static double longitudineMap = -1;
    public static double latitudineMap = -1;

    // Define an ArrayList of type OverlayItem
    ArrayList<OverlayItem> anotherOverlayItemArray;

    // -----------------------------------------------------------------
    public static InterstitialAd interstitial;
    /**
     * Request code matched in onRequestPermissionsResult to tell this permission's answer apart.
     */
    static final int WRITE_EXTERNAL_STORAGE = 992;

    // -----------------------------------------------------------------
    public void RefreshMapNew()
    {
        // permitAll stops StrictMode from reporting disk or network work done on this thread while
        // the map is set up.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);

        // osmdroid sends this value as the user agent of its tile requests, so contesto must
        // already be set here.
        Configuration.getInstance().setUserAgentValue(MappaOsm.contesto.getPackageName());
        map = view.findViewById(R.id.MappaGps);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        IMapController mapController = map.getController();
        mapController.setZoom(19);

        // GeoPoint takes latitude first, so the order here must match the fields. With the -1
        // defaults the map would centre on latitude -1, longitude -1.
        GeoPoint startPoint = new GeoPoint(MappaOsm.latitudineMap, MappaOsm.longitudineMap);
        mapController.setCenter(startPoint);

        OverlayItem home = new OverlayItem("Here", "SampleDescription", startPoint);

        // Replaces osmdroid's default marker image for the "Here" item.
        Drawable m = getResources().getDrawable(R.drawable.punto);
        home.setMarker(m);

        OverlayItem olOther = new OverlayItem("New Overlay", "Overlay Description", startPoint);

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        items.add(olOther);

        // The list and the overlay are built again on each call, and each call appends one more
        // overlay to the map's list.
        anotherOverlayItemArray = new ArrayList<OverlayItem>();
        anotherOverlayItemArray.add(home);
        ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay =
                new ItemizedIconOverlay<OverlayItem>(MappaOsm.contesto, anotherOverlayItemArray, null);
        map.getOverlays().add(anotherItemizedIconOverlay);

    }


    // ---------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mappaosm, container, false);
    }

    // ---------------------------------------------------------
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        this.view = view;

        // RefreshMapNew reads the static contesto, so it must be set first. It is the application
        // context, so the static field does not keep this activity alive after it is destroyed.
        contesto = requireContext().getApplicationContext();

        // Copied before RefreshMapNew because it reads these statics to centre the map.
        MappaOsm.latitudineMap = Home.latitudine;
        MappaOsm.longitudineMap = Home.longitudine;
        RefreshMapNew();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        };
        // Registered with the view lifecycle owner, so the callback is removed when this
        // fragment's view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    // -------------------------------------------------------------------------
    private void chiudi()
    {
        // Removes the top back stack entry, which returns to the screen shown before this one.
        getParentFragmentManager().popBackStack();
    }

    // -------------------------------------------------------------------------
    public void onDestroyView() {
        try {
            // onDetach releases the MapView's resources. Any exception is swallowed so that the
            // rest of the teardown still runs.
            if (map != null) map.onDetach();
        } catch (Exception e){}

        // Dropping both references keeps the destroyed view from being held by this fragment.
        map = null;
        view = null;
        super.onDestroyView();
    }

    // -------------------------------------------------------------------------
    public void onResume()
    {
        super.onResume();
        if (map != null) map.onResume(); //needed for compass, my location overlays
    }

    // -------------------------------------------------------------------------
    public void onPause(){
        if (map != null) map.onPause();  //needed for compass, my location overlays
        super.onPause();
    }

    // -------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            // On a grant the map is built again. On a denial or a cancelled request the fragment
            // closes.
            case MappaOsm.WRITE_EXTERNAL_STORAGE: {
                // Se la richiesta viene cancellata, viene restituito al vettore risultati grant vuoto
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permesso sì, è stato concesso
                    RefreshMapNew();
                }
                else
                {
                    // permesso no, non è stato concesso
                    chiudi();
                }
                return;
            }
        }
    }

}
