package barometer.ffz.com.barometer;

import prinerel.sdk.PrineRelView;
import prinerel.sdk.PrineRelViewBinder;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelConfiguration;
import prinerel.sdk.listener.PrineRelBannerCallBack;
import prinerel.sdk.listener.PrineRelFullScreenCallBack;
import prinerel.sdk.listener.PrineRelInitListener;
import prinerel.sdk.listener.PrineRelViewListener;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

public class MainPage extends AppCompatActivity {

    public static Activity activity;
    private static Context contesto;

    private static boolean infoConsensoPronta, wizardCompletato, formConsensoMostrato;

    private ConsentInformation consentInformation;





    private static View BannerCache;
    private AdView adView;
    private PrineRelView BANNER;
    private PrineRelView mNativeBannerAd;
    private FrameLayout adContainerView;





    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_page);

        // ── Edge-to-edge: applica come padding del content gli inset
        //    reali delle system bar, così la UI e i banner non finiscono
        //    sotto status bar e navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The insets are returned unconsumed, so child views still receive them.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // ── Nav bar / status bar NERE SEMPRE ─────────────────────────────
        //    Forzo colore nero e icone bianche per navigation bar E status
        //    bar indipendentemente dal tema del device.
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightNavigationBars(false); // icone bianche
        // Colore nav bar: nero pieno, opaco
        getWindow().setNavigationBarColor(Color.BLACK);
        insetsController.setAppearanceLightStatusBars(false);    // icone bianche
        getWindow().setStatusBarColor(Color.BLACK);

        // Static references read by ChiudiApp, MostraBanner, SegnalaWizardCompletato and
        // RimuoviBannerPerAbbonamento. Each new instance overwrites them.
        contesto = this;
        activity = this;
        Home.contesto = this;
        Home.activity = this;

        if (!Uty.isTablet(MainPage.this))
        {
            // Phone
            Log.e("Type","PHONE");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            // Tablet
            Log.e("Type","TABLET");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // Crea canale notifiche allerta pressione
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Notifications posted on this channel must use the same "pressure_alert" ID. Creating
            // an existing channel again only updates its name and description, so running this on
            // every onCreate is harmless.
            NotificationChannel canale = new NotificationChannel(
                    "pressure_alert",
                    getString(R.string.Notif_Canale),
                    NotificationManager.IMPORTANCE_HIGH);
            canale.setDescription(getString(R.string.Notif_Canale_desc));
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(canale);
        }

        // Crea canale notifiche di AllerteMeteo
        AllerteMeteo.creaCanaleNotifiche(this);

        Log.e("MainPage.java","onCreate");



        // These flags are static and outlive the activity instance, so they are reset here. After
        // a recreation the consent form can be shown again, and only once the wizard calls
        // SegnalaWizardCompletato again.
        wizardCompletato = false;
        formConsensoMostrato = false;
        infoConsensoPronta = false;



        Home.gestoreAbbonamento = new GestoreAbbonamento(contesto);
        Home.gestoreAbbonamento.ConnettiAServiceBillingGoogle();

        // Whether ads are set up depends on the subscription value stored in preferences at this
        // moment.
        if (GestoreAbbonamento.getSubscribeValueFromPref())
        {
            Home.isFree = false;
            Home.isAbbonamento = true;
        }
        else
        {
            Home.isFree = true;
            Home.isAbbonamento = false;
        }

        if (Home.isFree)
        {
            InizializzaPubblicita();
        }
        else
        {
            findViewById(R.id.ad_view_container).setVisibility(View.GONE);
            findViewById(R.id.ad_view_container_nativo).setVisibility(View.GONE);
        }



        // Rende focusabile il FrameLayout del nativo e gli assegna il focus
        FrameLayout nativeExitContainer = findViewById(R.id.ad_view_container_nativo);
        nativeExitContainer.setFocusable(true);
        nativeExitContainer.requestFocus();



        // Carica Home nel container
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation (rotation is allowed on tablets) the FragmentManager restores
        // MAIN_FRAGMENT itself. Adding it again would stack two Home instances.
        if (fm.findFragmentByTag("MAIN_FRAGMENT") == null)
        {
            Home home = new Home();
            fm.beginTransaction()
                    .add(R.id.fragment_container, home, "MAIN_FRAGMENT")
                    .commit();
        }

    }

    // Punto centralizzato di navigazione verso le pagine dell'app.
    // Nasconde il MAIN_FRAGMENT, aggiunge `fragment` con `tag` come fragment
    // in primo piano e lo aggiunge al back stack.
    public void openFragmentAboveMain(Fragment fragment, String tag)
    {
        openFragmentAboveMain(fragment, tag, null);
    }

    // Variante con callback al ritorno alla Home (esci dal fragment ospite).
    public void openFragmentAboveMain(Fragment fragment, String tag, Runnable alRitorno)
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("MAIN_FRAGMENT");

        // Snapshot del numero di entry nel back stack PRIMA dell'apertura:
        // verrà usato più sotto per capire quando siamo "tornati alla Home".
        int profonditaPrima = fm.getBackStackEntryCount();

        FragmentTransaction tx = fm.beginTransaction();
        // Hide instead of replace keeps the Home instance and its state alive. Popping the entry
        // added below shows it again without recreating it.
        if (home != null) tx.hide(home);
        tx.add(R.id.fragment_container, fragment, tag);
        // The back stack entry lets Back undo this transaction, removing `fragment` and showing
        // Home again.
        tx.addToBackStack(tag);
        tx.commit();

        // Se l'opener ha passato un alRitorno, registra un listener: quando
        // il back stack torna al numero di entry pre-apertura (= siamo
        // tornati al MAIN_FRAGMENT), spara il callback e si deregistra.
        if (alRitorno != null)
        {
            fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
            {
                @Override
                public void onBackStackChanged()
                {
                    // Runs on every back stack change, including the commit above, which runs
                    // later and raises the count to profonditaPrima + 1 without firing the
                    // callback. "<=" rather than "==" also catches a pop that removes several
                    // entries at once. The listener unregisters before running alRitorno, so a
                    // callback that changes the back stack again cannot fire it a second time.
                    if (getSupportFragmentManager().getBackStackEntryCount() <= profonditaPrima)
                    {
                        getSupportFragmentManager().removeOnBackStackChangedListener(this);
                        alRitorno.run();
                    }
                }
            });
        }
    }

    public Home getHome()
    {
        // Cerca Home con tag
        Fragment f = getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
        return (f instanceof Home) ? (Home) f : null;
    }

    public static void ChiudiApp()
    {
        ChiudiApp(null);
    }

    // Overload con activity preferita: se non è una MainPage viva
    // viene scartata e la chiusura ricade sulla MainPage statica.
    public static void ChiudiApp(Activity activita)
    {
        Activity target = ActivitaUtilizzabile(activita);

        // This also covers null, for example when no MainPage was ever created. In that case
        // nothing is closed.
        if (!(target instanceof MainPage))
        {
            Log.e("MainPage","ChiudiApp: nessuna activity utilizzabile");
            return;
        }

        final MainPage mp = (MainPage) target;

        // Hopping to the UI thread lets ChiudiApp be called from any thread. Fragment access and
        // finishing need the main thread.
        mp.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Tentativo soft-close (no System.exit): ferma i timer del
                // fragment Home se presente, sgancia il GPS. Eventuali
                // errori vengono ignorati e si passa alla chiusura qui sotto.
                try
                {
                    Home h = mp.getHome();
                    if (h != null)
                    {
                        h.FermaTimer();
                        h.CloseGps();
                    }
                }
                catch (Exception ignored) {}

                try
                {
                    // finishAndRemoveTask also removes the task from recents. If it throws, plain
                    // finish is used instead.
                    mp.finishAndRemoveTask();
                }
                catch (Exception e)
                {
                    mp.finish();
                }
            }
        });
    }

    /**
     * Ritorna l'activity più adatta a gestire la chiusura dell'app.
     * Preferenze: argomento -&gt; static activity -&gt; static activity anche
     * se finita. Filtra le istanze non-MainPage o già in chiusura.
     */
    private static Activity ActivitaUtilizzabile(Activity candidato)
    {
        // The last fallback returns the static activity even when it is finishing or destroyed.
        // ChiudiApp then rejects it only if it is not a MainPage.
        if (Viva(candidato)) return candidato;
        if (Viva(activity)) return activity;
        return activity;
    }

    private static boolean Viva(Activity a)
    {
        try
        {
            // instanceof is false for null, so a null candidate counts as not alive.
            if (!(a instanceof MainPage)) return false;
            if (a.isFinishing()) return false;
            if (a.isDestroyed()) return false;
            return true;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Delays in milliseconds between retries of the exit native ad. Five failures in a row wait 5
     * + 15 + 30 + 60 + 120 = 230 s in total, and then retries stop.
     */
    private static final long[] ATTESE_NATIVO_EXIT = {5000L,15000L,30000L,60000L,120000L};
    private int tentativiNativoExit = 0;

    private void InizializzaPubblicita()
    {

        PrineRelConfiguration.Builder prineRelConfigurationBuilder = new PrineRelConfiguration.Builder(this, "YOUR_PRINEREL_APP_ID");
        prineRelConfigurationBuilder.showUIWarningsForDebuggableBuild(false);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this,
                params,

                () -> {
                    // L'info consenso UMP è aggiornata, ma il form viene
                    // mostrato solo quando anche il wizard iniziale è
                    // completato (vedi SegnalaWizardCompletato()).
                    infoConsensoPronta = true;
                    MostraFormConsensoSePronto();
                },

                requestConsentError -> {
                    Log.w("ContentValues", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                }
        );




        // Read right after the update request, which completes asynchronously. At this point the
        // value reflects consent stored earlier. When it is false, ads are enabled later from the
        // MostraFormConsensoSePronto callback.
        if (consentInformation.canRequestAds())
        {
            prineRelConfigurationBuilder.canRequestAds(consentInformation.canRequestAds());
            // Abilita le richieste PrineRel non appena sappiamo di poter caricare pubblicità
            initializeMobileAdsSdkGooglePrinerel();
        }

        // Registers this device's ANDROID_ID as an AdMob test device. Any failure is ignored, and
        // ads load without it.
        if (Home.isBannerTest)
        {
            // Aggiungi dispositivo di test
            try
            {
                String deviceID = Settings.Secure.getString(contesto.getContentResolver(),Settings.Secure.ANDROID_ID);
                List<String> testDeviceIds = new ArrayList<>();
                testDeviceIds.add(deviceID);
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
            }
            catch (Exception err)
            {
            }
        }



        // The configuration is built after canRequestAds may have been applied to the builder. The
        // banners load only from onInitCompleted, and only while the user is still free.
        PrineRel.getInstance().init(prineRelConfigurationBuilder.build(), 
                new PrineRelInitListener() 
                {
                    @Override
                    public void onInitCompleted() 
                    {
                        if (Home.isDebug)
                        {
                            Log.e("PRINEREL","PrineRel onInitCompleted");
                        }



                        if (Home.isFree)
                        {
                            // banner adattivo (ad_view_container) e nativo (ad_view_container_nativo)
                            CaricaBanner(0);
                            CaricaBanner(2);
                            CaricaBannerNativoPrineRel();
                            // The PrineRel test suite opens only in debug builds.
                            if (Home.isDebug) PrineRel.getInstance().startTestSuite();
                        }



                    }

                    @Override
                    public void onInitFailed(int status) 
                    {
                        if (Home.isDebug)
                        {
                            Log.e("PRINEREL","PrineRel onInitFailed: status code " + status);
                        }
                    }
                });


    }

    // Segnalato dal wizard iniziale quando l'utente ha completato
    // l'accoglienza. Da questo momento il form consenso UMP è il
    // prossimo step della sequenza startup.
    public static void SegnalaWizardCompletato()
    {
        wizardCompletato = true;
        // When no MainPage is current, only the flag is recorded. The form then waits for the
        // consent callback to call MostraFormConsensoSePronto.
        if (activity instanceof MainPage)
        {
            ((MainPage) activity).MostraFormConsensoSePronto();
        }
    }

    // Mostra il form UMP se sono soddisfatte TUTTE le condizioni:
    // abbonamento free, info consenso pronta, wizard completato,
    // activity viva, form non già mostrato in questa sessione.
    // Usata sia da InizializzaPubblicita (info consenso arrivata dopo
    // che il wizard era già completo) sia da SegnalaWizardCompletato.
    private void MostraFormConsensoSePronto()
    {
        if (!Home.isFree) return;
        if (!infoConsensoPronta) return;
        if (!wizardCompletato) return;
        if (formConsensoMostrato) return;
        if (consentInformation == null) return;
        // The consent form needs a live activity to attach to.
        if (isFinishing() || isDestroyed()) return;
        // Set before the asynchronous call, so that if both the consent callback and the wizard
        // signal arrive, the form is requested only once.
        formConsensoMostrato = true;
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                loadAndShowError -> {
                    if (loadAndShowError != null)
                    {
                        Log.w("ContentValues", String.format("%s: %s",
                                loadAndShowError.getErrorCode(),
                                loadAndShowError.getMessage()));
                    }
                    // Runs after the form closes, after an error, and also when no form was
                    // required. In each case ads are enabled only if consent allows them.
                    if (consentInformation.canRequestAds())
                    {
                        initializeMobileAdsSdkGooglePrinerel();
                    }
                }
        );
    }

    private void initializeMobileAdsSdkGooglePrinerel()
    {

        // consentInformation must already be assigned. Both callers run only after
        // InizializzaPubblicita has set it.
        PrineRel.getInstance().setCanRequestAds(consentInformation.canRequestAds());

    }

    private AdSize getAdSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Width in dp for the adaptive banner. Example: 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void CaricaBanner(int tipoBanner)
    {

        adContainerView = findViewById(R.id.ad_view_container);

        if (!Home.isFree)
        {
            adContainerView.setVisibility(View.GONE);
            FrameLayout bannerNativo = findViewById(R.id.ad_view_container_nativo);
            bannerNativo.setVisibility(View.GONE);
            return;
        }

        if (tipoBanner==0)
        {
            // Solo il banner AdMob (tipo 0) usa l'AdView: gli altri tipi non sostituiscono quella mostrata,
            // che resta in adView per essere distrutta
            adView = new AdView(contesto);
            adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            if (Home.isBannerTest)
            {
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            }
            else
            {
                adView.setAdUnitId(Home.BannerdID);
            }
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            AdRequest adRequest = new AdRequest.Builder().build();
            adContainerView.removeAllViews();
            adContainerView.addView(adView);
            if (Home.isFree) adView.loadAd(adRequest);
            adView.setAdListener(new AdListener()
            {

                @Override
                public void onAdLoaded()
                {
                }

                @Override
                public void onAdOpened()
                {
                }

                @Override
                public void onAdClosed()
                {
                }
            });
        }
        else if (tipoBanner==2)
        {

            if (!Home.isFree) return;

            int layoutID;
            // The native layout follows the screen height from getSizeBanner: 50 or 90.
            if (getSizeBanner()==50)
            {
                layoutID = R.layout.custom_layout_native_50;
            }
            else layoutID = R.layout.custom_layout_native_90;


            PrineRelViewBinder viewBinder = new PrineRelViewBinder.Builder(layoutID)
                    .iconImageId(R.id.ad_app_icon)
                    .titleId(R.id.ad_headline)
                    .callToActionId(R.id.ad_call_to_action)
                    .textId(R.id.ad_body)
                    .attributionId(R.id.ad_attribution)
                    .mainImageId(R.id.ad_image)
                    .backImageId(R.id.ad_back)
                    .privacyIconId(R.id.ad_privacy_icon)
                    .isRoundedMode(true)
                    .build();


            // Se presente nella cache il banner lo mostro
            if (BannerCache!=null)
            {
                FrameLayout bannerNativo = findViewById(R.id.ad_view_container_nativo);
                bannerNativo.removeAllViews();
                // A View can have only one parent, and addView throws IllegalStateException
                // otherwise. The old parent is emptied first.
                if ((BannerCache.getParent()!=null) && (BannerCache.getParent() instanceof ViewGroup)) ((ViewGroup) BannerCache.getParent()).removeAllViews();
                bannerNativo.addView(BannerCache);
            }
            // Altrimenti rimuovo il banner prima di caricarlo
            else
            {
                // Se è già caricato non faccio niente
                if ((mNativeBannerAd!=null) && (mNativeBannerAd.isAdLoaded())) return;
                // Altrimenti rimuovo il banner e reload
                FrameLayout bannerNativo = findViewById(R.id.ad_view_container_nativo);
                bannerNativo.removeAllViews();
                if (mNativeBannerAd!= null)
                {
                    mNativeBannerAd.destroy();
                    mNativeBannerAd = null;
                }
            }

            mNativeBannerAd = new PrineRelView(this,
                    "YOUR_PRINEREL_NATIVE_ZONE_ID",
                    new PrineRelBannerCallBack()
                    {
                        @Override
                        public void onReady(String network, int zoneType, View prineRelAdLayout)
                        {
                            FrameLayout bannerNativo = findViewById(R.id.ad_view_container_nativo);
                            bannerNativo.removeAllViews();
                            // Same single-parent rule: the layout is detached from any earlier
                            // container before it is added.
                            if ((prineRelAdLayout.getParent()!=null) && (prineRelAdLayout.getParent() instanceof ViewGroup)) ((ViewGroup) prineRelAdLayout.getParent()).removeAllViews();
                            bannerNativo.addView(prineRelAdLayout);
                            // Kept statically so that a recreated MainPage can show this layout
                            // without waiting for a new load.
                            BannerCache = prineRelAdLayout;
                        }

                        @Override
                        public void onFail(int prineRelError)
                        {
                            Log.e("MainPage","ERROR -> onFail:" + prineRelError);
                        }

                        @Override
                        public void onClick(String network)
                        {
                        }

                        @Override
                        public void onAdRefreshed(String network, int zoneType, View prineRelView)
                        {
                        }

                        @Override
                        public void onAdRevenuePaid(PrineRelFullScreenCallBack.PrineRelImpressionData prineRelImpressionData)
                        {
                        }

                    },viewBinder);

            mNativeBannerAd.load();

        }
        else if (tipoBanner==4)
        {

            if (!Home.isFree) return;

            // The previous zone view is destroyed before being replaced, so two PrineRelView
            // instances never coexist for this container.
            if (BANNER != null) BANNER.destroy();
            BANNER = new PrineRelView(this, "YOUR_PRINEREL_BANNER_ZONE_ID", new PrineRelViewListener()
            {
                @Override
                public void onReady(String network, int zoneType, View prineRelAdLayout)
                {

                    adContainerView.removeAllViews();
                    adContainerView.addView(prineRelAdLayout);

                }

                @Override
                public void onFail(int prineRelError)
                {

                }

                @Override
                public void onClick(String network)
                {

                }
            }, null);
            BANNER.load();
        }

    }

    public static void MostraBanner(boolean visibile)
    {
        // Does nothing without a current MainPage or for subscribers, whose containers stay
        // hidden.
        if (!(activity instanceof MainPage)) return;
        if (!Home.isFree) return;

        Activity a = activity;
        a.runOnUiThread(() -> {
            try
            {
                View nativoAm = a.findViewById(R.id.ad_view_container_nativo);
                if (nativoAm != null) nativoAm.setVisibility(visibile ? View.VISIBLE : View.GONE);
                View admob = a.findViewById(R.id.ad_view_container);
                if (admob != null) admob.setVisibility(visibile ? View.VISIBLE : View.GONE);
            }
            catch (Exception ignored) {}
        });
    }

    public int getSizeBanner()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeightInPixels = displayMetrics.heightPixels;
        // Schermi alti almeno 1900 pixel usano il layout nativo da 90
        if (screenHeightInPixels>=1900) return 90;
        else return 50;
    }

    // Alla distruzione dell'activity (anche per rotazione) si distruggono le view di pubblicita' di
    // questa istanza; la nuova istanza carica le sue (BannerCache resta per mostrarla subito)
    @Override
    protected void onDestroy()
    {
        if (adView != null) adView.destroy();
        if (BANNER != null) BANNER.destroy();
        if (mNativeBannerAd != null) mNativeBannerAd.destroy();
        super.onDestroy();
    }

    // Rimuove TUTTI i banner visibili e distrugge i loro PrineRelView.
    //
    // Effetti principali:
    // - i 2 container del MainPage (ad_view_container AdMob +
    //   ad_view_container_nativo PrineRel) vengono svuotati e nascosti;
    // - l'AdView e le PrineRelView (BANNER, mNativeBannerAd,
    //   Exit.BANNER_NATIVO_EXIT) vengono distrutte e nullificate;
    // - la cache del banner nativo "BannerCache" viene azzerata;
    // - viene chiamato Home.ScaricaInterstizialiPerAbbonamento.
    public static void RimuoviBannerPerAbbonamento()
    {
        if (!(activity instanceof MainPage)) return;
        final Activity a = activity;
        a.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each release below has its own try block, so a failure in one does not stop the
                // others.
                MainPage mp = (MainPage) a;

                // 1. Svuota e nasconde i container del MainPage
                try
                {
                    FrameLayout nativo = mp.findViewById(R.id.ad_view_container_nativo);
                    if (nativo != null)
                    {
                        nativo.removeAllViews();
                        nativo.setVisibility(View.GONE);
                    }
                    FrameLayout admob = mp.findViewById(R.id.ad_view_container);
                    if (admob != null)
                    {
                        admob.removeAllViews();
                        admob.setVisibility(View.GONE);
                    }
                }
                catch (Exception ignored) {}

                // 2. Distruggi le view di pubblicità attive
                try
                {
                    if (mp.BANNER != null)
                    {
                        mp.BANNER.destroy();
                        mp.BANNER = null;
                    }
                }
                catch (Exception ignored) {}

                try
                {
                    if (mp.mNativeBannerAd != null)
                    {
                        mp.mNativeBannerAd.destroy();
                        mp.mNativeBannerAd = null;
                    }
                }
                catch (Exception ignored) {}

                try
                {
                    if (mp.adView != null)
                    {
                        mp.adView.destroy();
                        mp.adView = null;
                    }
                }
                catch (Exception ignored) {}

                // Cache del banner nativo: niente da distruggere qui
                // (è una View, non una risorsa SDK), ma va azzerata.
                BannerCache = null;

                // 3. Scarica gli interstiziali della Home
                try
                {
                    Home home = mp.getHome();
                    if (home != null) home.ScaricaInterstizialiPerAbbonamento();
                }
                catch (Exception ignored) {}

                // 4. Banner nativo di uscita (in Exit)
                try
                {
                    if (Exit.BANNER_NATIVO_EXIT != null)
                    {
                        Exit.BANNER_NATIVO_EXIT.destroy();
                        Exit.BANNER_NATIVO_EXIT = null;
                        // Cleared together with BANNER_NATIVO_EXIT, so CaricaBannerNativoPrineRel
                        // does not treat the exit ad as available.
                        Exit.PrineRelView = null;
                    }
                }
                catch (Exception ignored) {}
            }
        });
    }

    public void CaricaBannerNativoPrineRel()
    {

        if (!Home.isFree) return;

        // Set before the checks and cleared on every exit path: the early return below, onReady
        // and onFail.
        Exit.isBannerInLoading = true;

        // Se già disponibile non faccio niente
        if ( (Exit.BANNER_NATIVO_EXIT!=null) && (Exit.PrineRelView!=null))
        {
            Exit.isBannerInLoading = false;
            return;
        }
        // Altrimenti resetto la cache per forzare il reload pulito
        if ( Exit.BANNER_NATIVO_EXIT!=null)
        {
            Exit.BANNER_NATIVO_EXIT.destroy();
            Exit.BANNER_NATIVO_EXIT = null;
        }
        // Cleared even when BANNER_NATIVO_EXIT was already null, so a layout without its
        // PrineRelView is never kept.
        Exit.PrineRelView = null;


        Exit.BANNER_NATIVO_EXIT = new PrineRelView(this, "YOUR_PRINEREL_EXIT_ZONE_ID", new PrineRelViewListener()
            {
                @Override
                public void onReady(String network, int zoneType, View prineRelAdLayout)
                {
                    Exit.PrineRelView = prineRelAdLayout;
                    Exit.isBannerInLoading = false;
                    // Reset on success, so a later failure starts again from the 5 s delay.
                    tentativiNativoExit = 0;
                    Exit.NativoPronto();
                }

                @Override
                public void onFail(int prineRelError)
                {
                    Exit.isBannerInLoading = false;
                    // Backoff crescente: 5s, 15s, 30s, 60s, 120s (poi smette
                    // di ritentare fino al prossimo caricamento riuscito).
                    if (tentativiNativoExit < ATTESE_NATIVO_EXIT.length)
                    {
                        // The index is read before the increment, so the first failure waits 5000
                        // ms. Once the counter reaches 5 (the array length), no retry is
                        // scheduled.
                        long attesa = ATTESE_NATIVO_EXIT[tentativiNativoExit];
                        tentativiNativoExit++;
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                        {
                            // A retry scheduled by an instance that is finishing or destroyed ends
                            // the retry chain here.
                            if (MainPage.this.isFinishing() || MainPage.this.isDestroyed()) return;
                            CaricaBannerNativoPrineRel();
                        }, attesa);
                    }
                }

                @Override
                public void onClick(String network)
                {
                }
            }, null);

        Exit.BANNER_NATIVO_EXIT.load();

    }

}
