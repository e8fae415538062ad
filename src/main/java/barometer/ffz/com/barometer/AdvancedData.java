/*
 * Shows pressure, location and sensor-status details, plus a bar chart of stored pressure history,
 * as a fragment inside the host activity. onViewCreated keeps the inflated view, draws the chart
 * for 12 hours, wires the click listeners and starts a Timer whose task posts AggiornaValori to
 * mHandler every 5 seconds. Displayed values come from static fields of Home and helpers in Uty.
 * The history comes from the "ServiceStorico" setting as a '#'-separated string. onDestroyView
 * cancels the timer and clears view, and AggiornaValori checks view for null, so late posted
 * refreshes do nothing.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AdvancedData  extends Fragment {

    private Timer mTimer = null;
    private Handler mHandler = new Handler();

    private View view;
    private Context contesto;


    /**
     * Axis labels by bar index: index 0 reads "24" and index 23 reads "1", so a bar at history
     * position i is labelled 24 - i.
     */
    final String[] quarters = {"24" , "23" , "22" , "21" , "20" , "19" , "18" , "17" , "16" , "15" , "14" , "13" , "12" , "11" , "10" , "9" , "8" , "7" , "6" , "5" , "4" , "3" , "2" ,"1"};

    IAxisValueFormatter formatter = new IAxisValueFormatter() {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // "value" represents the position of the label on the axis (x or y)
            try {
                // The x position is truncated to an int index; any index outside 0..23 throws and
                // is shown as "-", so a history longer than 24 entries gives its extra bars that
                // label.
                return quarters[(int) value];
            } catch (Exception e)
            {
                return  "-";
            }
        }

    };

    /**
     * Request code matched in onRequestPermissionsResult; a granted result for it opens the map.
     */
    static final int WRITE_EXTERNAL_STORAGE = 992;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout.
        return inflater.inflate(R.layout.advanced_data, container, false);
    }

    /**
     * Opens the map fragment only when hosted by MainPage; under any other activity the call does
     * nothing.
     */
    private void ApriMappa() {
        MainPage mainPage = null;

        if (getActivity() instanceof MainPage) mainPage = (MainPage) getActivity();

        if (mainPage != null) mainPage.openFragmentAboveMain(new MappaOsm() , "MAPPAOSM");

    }

    @Override
    public void onDestroyView()
    {
        // Cancelling and nulling the timer stops further ticks; clearing view then makes any
        // refresh already posted to mHandler return early in AggiornaValori.
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }catch (Exception e){}

        view = null;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked; a denial leaves the screen unchanged.
            case WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ApriMappa();

                }
                return;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        this.view = view;
        this.contesto = requireContext();

        // The chart starts on the 12-hour range, the same one the img12h listener loads.
        CaricaGrafico(12);
        InizializzaEventi();

        // Fills the labels at once; the timer's first tick, scheduled with zero delay, repeats
        // this almost immediately.
        AggiornaValori();

        // Cancel any earlier timer so that two timers never refresh the same view.
        if(mTimer != null )mTimer.cancel();
        mTimer = new Timer();
        // Period of 5000 ms: the view refreshes every 5 seconds until onDestroyView cancels the
        // timer.
        mTimer.scheduleAtFixedRate(new TimerAggiorna(), 0, 5000);

        // Registered with the view lifecycle owner, so the callback goes away with the view; a
        // back press pops the fragment just as imgBack does.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        });
    }

    /**
     * Runs on the Timer's background thread, so it only posts the refresh to mHandler, and the
     * view updates run on that handler's thread.
     */
    class TimerAggiorna extends TimerTask {
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    AggiornaValori();
                }
            });
        }
    }

    public void AggiornaValori()
    {
        // Timer refreshes can arrive after onDestroyView; without this check, findViewById would
        // be called on null.
        if(view == null )return;

        ((TextView) view.findViewById(R.id.TWPressione_slm)).setText(Uty.PressioneFormat(Home.pressure_value));

        // The sensor-level pressure is derived from the sea-level value Home.pressure_value and
        // the altitude in Uty.altitudine.
        double sensore_pressione_mbar = Uty.PressioneAssoluta(Home.pressure_value, Uty.altitudine);
        ((TextView) view.findViewById(R.id.TWPressione_sensor)).setText(Uty.PressioneFormat(sensore_pressione_mbar));
        // imgPar is reused for the pressure, GPS and connection icons in turn.
        ImageView imgPar = view.findViewById(R.id.ImgPressione);

        ((TextView) view.findViewById(R.id.TWLatLong)).setText( String.format("%.03f  |   %.03f",  Home.latitudine, Home.longitudine) );
        TextView twSpiegazione = view.findViewById(R.id.TWSpiegazStima);

        // TWSpiegazStima is shown only while the pressure sensor is off, and hidden while it is
        // on.
        if(Home.isPressioneSensoreEnabled)
        {
            imgPar.setImageResource(R.drawable.pressione_on);
            twSpiegazione.setVisibility(View.GONE);
        }
        else
        {
            imgPar.setImageResource(R.drawable.pressione_off);
            twSpiegazione.setVisibility(View.VISIBLE);
        }

        ((TextView) view.findViewById(R.id.TWNomeLocalita)).setText( Uty.getLocationNameFromLatLong(Home.contesto, Home.latitudine, Home.longitudine) );

        imgPar = view.findViewById(R.id.ImgGPS);
        if(Home.isSensoreGpsEnabled)
        {
            imgPar.setImageResource(R.drawable.gps_on);
        }
        else
        {
            imgPar.setImageResource(R.drawable.gps_off);
        }

        imgPar = view.findViewById(R.id.ImgConnessione);
        if(Home.isInternetOK)
            imgPar.setImageResource(R.drawable.connessione_on);
        else
            imgPar.setImageResource(R.drawable.connessione_off);
    }

    private  void chiudi()
    {
        getParentFragmentManager().popBackStack();
    }

    public void InizializzaEventi()
    {
        ((ImageView) view.findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chiudi();
            }
        });

        final ImageView Butt6h = view.findViewById(R.id.img6h);
        final ImageView Butt12h = view.findViewById(R.id.img12h);
        final ImageView Butt24h = view.findViewById(R.id.img24h);

        // Each range listener marks its own icon on and the other two off, then redraws the chart
        // for that many hours.
        Butt24h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Butt24h.setImageResource(R.drawable.setore_ventiquattro_on);
                Butt12h.setImageResource(R.drawable.setore_dodici_off);
                Butt6h.setImageResource(R.drawable.setore_sei_off);

                CaricaGrafico(24);
            }
        });

        Butt12h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Butt24h.setImageResource(R.drawable.setore_ventiquattro_off);
                Butt12h.setImageResource(R.drawable.setore_dodici_on);
                Butt6h.setImageResource(R.drawable.setore_sei_off);

                CaricaGrafico(12);
            }
        });

        Butt6h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Butt24h.setImageResource(R.drawable.setore_ventiquattro_off);
                Butt12h.setImageResource(R.drawable.setore_dodici_off);
                Butt6h.setImageResource(R.drawable.setore_sei_on);

                CaricaGrafico(6);
            }
        });

        ((TextView) view.findViewById(R.id.TWViewMappa)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApriMappa();
            }
        });

        ((LinearLayout) view.findViewById(R.id.LLGps)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApriMappa();
            }
        });

        ((LinearLayout) view.findViewById(R.id.LLLocation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApriMappa();
            }
        });
    }

    /**
     * Builds one dark-gray bar data set for the last ore hours, labelled with two string resources
     * around the hour count, and replaces the chart's data.
     */
    public void CaricaGrafico( int ore )
    {
        BarChart chart = view.findViewById(R.id.graficoAndamento);

        BarDataSet set = new BarDataSet(getDataSet(ore), getResources().getText(R.string.AndamentoUltime)+" "+ore+" "+getResources().getText(R.string.ore));
        set.setColor(Color.DKGRAY);
        BarData data = new BarData(set);

        chart.setData(data);

        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        // Granularity 1 keeps labels on whole positions, which the formatter truncates to an index
        // into quarters.
        xAxis.setValueFormatter(formatter);
        Description des = null;
        chart.setDescription(des);

        // Bars animate along x over 1000 ms on every reload, including range switches.
        chart.animateX(1000);
    }

    /**
     * Keeps only history positions i >= 24 - ore; with ore = 6 that is positions 18 and up, which
     * the axis labels 6 down to 1. It also shows or hides TWNoData as a side effect.
     */
    private ArrayList<BarEntry> getDataSet( int ore ) {

        ArrayList<BarEntry> valueSet1 = new ArrayList<>();

        String Storico_Ore = "";
        String listaDati[] = null;

        Storico_Ore = Home.CaricaImpostazioni("ServiceStorico");

        // Without a '#' the string is not split, so a single stored value or an empty setting
        // yields no bars.
        if(Storico_Ore.contains("#")) {
            listaDati = Storico_Ore.split("#");
        }

        int ora_ragionevole  = 24-ore;

        int cont = 0;

        if(listaDati != null) {

            double myDbl;
            for (int i = 0; i < listaDati.length; i++)
            {
                if(i >= ora_ragionevole ) {
                    myDbl = Uty.ConvertToDouble(listaDati[i]);

                    // Values are converted to the current pressure unit first; any result not
                    // above zero is skipped and not counted.
                    myDbl = Uty.PressioneInFormatoCorrente(myDbl);
                    if (myDbl > 0) {
                        // The x value is the history position i, not a running count, so skipped
                        // readings leave gaps under their own labels.
                        BarEntry v1e1 = new BarEntry(i, (float) myDbl);
                        valueSet1.add(v1e1);
                        cont++;
                    }
                }
            }
        }

        TextView TWNoData = view.findViewById(R.id.TWNoData);

        // cont counts the bars added; with none, the no-data text is made visible.
        if( cont == 0 ) {
            TWNoData.setVisibility(View.VISIBLE);
        }
        else
        {
            TWNoData.setVisibility(View.GONE);
        }

        return valueSet1;
    }
}
