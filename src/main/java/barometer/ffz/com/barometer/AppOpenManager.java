package barometer.ffz.com.barometer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements
        DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "OPEN ADS";

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final MyApplication myApplication;
    private Activity currentActivity;

    //esempio apertura ADS ufficiali
    private static final String AD_UNIT_ID_test = "ca-app-pub-3940256099942544/3419835294";//test
    private static final String AD_UNIT_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * This flag is static, so it is shared by every instance. It is set when the ad appears and
     * cleared on dismissal.
     */
    private static boolean isShowingAd = false;

    /** Costruttore. */
    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        // Outside the free build nothing is registered. onStart and the activity callbacks never
        // fire, and currentActivity stays null.
        if (!Home.isFree)
            return;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Crea una richiesta pubblicitaria. **/
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public static boolean isShowingOpenAds() {
        return isShowingAd;
    }

    public void VisualizzaOpenADS() {
        if (Home.OPEN_ADS != null) {
            // This shows Home.OPEN_ADS, not the appOpenAd loaded by fetchAd.
            if (Home.OPEN_ADS.isLoaded() || Home.OPEN_ADS.isReadyToShow()) {
                if (Home.OPEN_ADS != null)
                    Home.OPEN_ADS.show();
                if (Home.isDebug)
                    Log.e("BAROMETRO", "MOSTRO OPENADS");
            }
        }
    }


    /**
     * Carica un annuncio di apertura, se non ce n'e' gia' uno.
     **/
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = getAdRequest();

        if (Home.isBannerTest) {

            AppOpenAd.load(
                    myApplication, AD_UNIT_ID_test, request,
                    loadCallback);
        } else {

            AppOpenAd.load(
                    myApplication, AD_UNIT_ID, request,
                    loadCallback);
        }

    }

    /** Utility method to check if ad exists and can be shown. **/
    public boolean isAdAvailable() {

        // With Home.isMostraOpenADV off, this reports no ad even when one is loaded.
        if (!Home.isMostraOpenADV)
            return false;
        return appOpenAd != null;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            if (Home.isDebug)
                Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The used ad is cleared before fetchAd. Otherwise isAdAvailable would
                            // still be true and no new ad would load.
                            appOpenAd = null;
                            isShowingAd = false;

                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            if (appOpenAd != null) {
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                // currentActivity is set on start and resume and cleared when that activity is
                // destroyed, so it is null here only when no activity is left.
                appOpenAd.show(currentActivity);
            }
        } else {
            if (Home.isDebug)
                Log.d(LOG_TAG, "Can not show ad.");
            fetchAd();
        }
    }

    /**
     * LifecycleObserver method called when the app moves to foreground.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        if (Home.isFree) {
            // When the process comes to the foreground, the ad is shown only after
            // Home.isLanciADVFreeFiniti is set.
            if (Home.isLanciADVFreeFiniti)
                VisualizzaOpenADS();
            if (Home.isDebug)
                Log.d(LOG_TAG, "onStart");
        }
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity)
            currentActivity = null;
    }
}
