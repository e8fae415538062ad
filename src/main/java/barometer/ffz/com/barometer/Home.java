/*
 * Runs the barometer's main screen. Pressure comes from the sensor, or from Uty when there is
 * none, and is turned into needle angles for the active skin. A main needle is animated, and a
 * reference needle is set from a stored 24-entry history. A one-second Timer posts each tick to
 * the main thread, where counters drive weather and icon refresh, the trend arrow, the chart
 * alternation, the GPS permission prompt and the interstitial schedule. MyLocationListener feeds
 * position into static fields and SharedPreferences, whose static helpers need contesto from
 * onViewCreated. Start-up opens the tutorial or goes straight to SecondoBlocco. Page changes are
 * staged, then opened directly or after an interstitial closes.
 */
package barometer.ffz.com.barometer;

import prinerel.sdk.PrineRelInterstitial;
import prinerel.sdk.listener.PrineRelAdListener;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Home extends Fragment implements SensorEventListener {

	/**
	 * Root view kept for the private findViewById wrapper. It is set in onViewCreated and cleared
	 * in onDestroyView, so lookups only work between the two, and the timer tick checks it for
	 * null before doing anything.
	 */
	private View view;
	/**
	 * Last created instance, published in onViewCreated and cleared in onDestroyView, so other
	 * code sees null whenever no view exists.
	 */
	public static Home instance;
	/**
	 * Request flag for a location read: the next timer tick clears it and calls getLocation once.
	 */
	public static boolean aggiornaPosizione = false;
	/**
	 * When set, the next 30-tick icon refresh in the timer also restarts background work through
	 * AvviaWork, then clears the flag.
	 */
	public static boolean refreshWidget = false;

	public static PrineRelInterstitial OPEN_ADS;
	public static boolean ControlloAdvVeloceFatto = false;
	public static NativeAd nativeAdFB;
	/**
	 * Accuracy in metres of the last fix, with -1 meaning none yet; note that -1 also passes the
	 * "< 100" tests that gate the map icon and the map page.
	 */
	public static double accuratezza = -1;
	public static boolean isGPSEnabled, isNetworkEnabled;
	/**
	 * pressure_value is the current pressure (sea-level when isPressioneSLM is set), ultimoangolo
	 * the angle the main needle was last sent to, and ValEsecuzioni the launch counter loaded in
	 * SecondoBlocco.
	 */
	public static float pressioneMax, ultimoangolo, pressure_value, ValEsecuzioni;
	static boolean isOpenMap;
	/**
	 * Static context read by the static preference helpers and getVersionName; before
	 * onViewCreated sets it those calls fall back to empty values.
	 */
	public static Context contesto;
	public static Activity activity;
	/**
	 * Gates the interstitial countdown: onResume sets it and onPause clears it, so the countdown
	 * only runs while the fragment is resumed.
	 */
	protected static boolean isDecrementaContatoreInterstizialeADV = true;
	public static String idBanner = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static String BannerdID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static String urlVota = "ffz.com.barometerprofree";
	public static boolean isAbbonamento;
	public static boolean isFree = true;
	public static boolean RicaricatoFormatoBANNER;
	/**
	 * idSkin selects one of four angle formulas and image sets (1, 2, 3, or anything else);
	 * ambientechiuso counts fixes worse than 100 m and is reset by any fix of 80 m or better.
	 */
	public static int idSkin, ambientechiuso;
	/**
	 * AggiornaLancetta asks the next tick to redraw the needle, isFirstAnimation lets the first
	 * usable reading animate once, daRipetereAnimazione records a rotation skipped while another
	 * was running, and nonAnimare blocks rotation while the first-run tutorial is open.
	 */
	public static boolean AggiornaLancetta = false, isPressioneSLM = true, isFirstAnimation = true, daRipetereAnimazione, nonAnimare;
	/**
	 * Reference pressure for the trend arrow and max needle, picked from the history by
	 * ImpostaPressioneOld; 0 means no reference was found.
	 */
	private static float pressioneOld;

	public static boolean isBannerTest;
	public static boolean isDebug;
	public static boolean isDebugLabel;
	public static boolean SempreAttivo;
	/**
	 * manual_setting_max is an offset added to the base reference by the plus and minus buttons;
	 * latitudine and longitudine use -1 as "unknown", and the map and weather code test both
	 * against it.
	 */
	public static double manual_setting_max, latitudine = -1, longitudine = -1;
	private Sensor mPressure;
	private SensorManager mSensorManager;
	/**
	 * Set when the camera button should open the photo page after any interstitial closes;
	 * ProseguiCambioPagina consumes it before looking at a staged page.
	 */
	private static boolean isScattaFotoAction;
	/**
	 * The tick checks for 900 before incrementing, so starting at 895 fires the first weather
	 * download on the sixth tick, about five seconds after the timer starts, and then roughly
	 * every 900 seconds.
	 */
	public static int contasecondi_ScaricaMeteoWeb = 895, contasecondi_AggiornaIcone;
	public static int debug_pressioneIniziale = 980, contatoreAlternanza;
	public static Uri imageUri;
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult;
	 * ACCESS_FINE_LOCATION is also reused as the alarm PendingIntent's request code.
	 */
	public static final int ACCESS_FINE_LOCATION = 12345, REQUEST_CODE_PERMISSIONS = 101, REQUEST_IMAGE_CAPTURE = 991,
			WRITE_EXTERNAL_STORAGE = 992;
	public static int secondiSenzaCambioLocation;
	/**
	 * The single Timer behind the one-second tick; null means stopped, and AvviaTimer refuses to
	 * create a second one while this is set.
	 */
	private Timer mTimer = null;
	/**
	 * Asks the next tick to cancel the timer and then resets itself; onPause sets it together with
	 * calling FermaTimer.
	 */
	public static boolean isFermaTimer;
	public static boolean isInternetOK;
	public static boolean isPressioneSensoreEnabled;
	/**
	 * Duration in ms of the current needle animation; Ruota sets it to 10 or 7000 and adds 4500 ms
	 * to get the window in which a running animation blocks a new one.
	 */
	public static int secAnimazione = 10000;
	/**
	 * Toggle for the trend arrow: 0 shows it, any other value hides it for one tick; the arrow
	 * block in the tick flips it.
	 */
	private static int lampeggiofreccia;
	private static Drawable freccia;
	/**
	 * Page staged by ImpostaCambioPagina; ApriCambioPagina clears both fields before opening it,
	 * so a later dismissal cannot open the same page twice.
	 */
	private static String CambioPaginaTag;
	private static Fragment CambioPaginaFragment;
	public static boolean isMostraOpenADV;

	/**
	 * Wall-clock ms when newAnimation was created, which is 2500 ms before it actually starts;
	 * Ruota measures how long an animation has been blocking from this moment.
	 */
	private static long tempoAvvioAnimazione;
	/**
	 * Created with the fragment on the main thread, so the Runnables the timer posts through it
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	public static String currentPhotoPath;
	public static GestoreAbbonamento gestoreAbbonamento;
	private ConsentInformation consentInformation;
	private InterstitialAd mInterstitialAd;
	private PrineRelInterstitial INTERSTITIAL;
	/**
	 * Seconds since the last PrineRel load attempt; starting at 999 lets the first eligible tick
	 * load at once instead of waiting 30 seconds.
	 */
	private int secondiDaUltimoTentativoCaricamento = 999;
	private static final int SECONDI_FRA_TENTATIVI_CARICAMENTO = 30;
	/**
	 * A load still pending after more than 60 seconds is treated as abandoned, which frees
	 * MantieniInterstizialePronto to try again.
	 */
	private static final int TIMEOUT_RICHIESTA_SEC = 60;
	/**
	 * True from starting a PrineRel load until onReady, onFail or the timeout; blocks overlapping
	 * loads.
	 */
	private boolean isRichiestaCaricamentoInterstiziale = false;
	private int secondiRichiestaInVolo = 0;
	private static int idSkin_old;
	public static boolean isLanciADVFreeFiniti;
	private static int nVolteTimerAvviato;
	public static boolean isAnimazioneInCorso;
	private static final int REQ_CAMERA = 101;
	public static boolean isTutorialIsOk;
	public static boolean isVisualizzaAndamento = true;
	public static boolean isOpenADSCaricato;
	private boolean isControlloAllerteInCorso = false;
	boolean isInVisualizzazione = false;
	boolean isVisualizzatoGiaUnaVolta = false;
	private int cambioanim = 0;

	// Mostra subito un piccolo messaggio all'utente quando si visualizza un
	// interstiziale (per dare tempo di caricarsi per non visualizzare il
	// classico messaggio di caricamento)
	private int SecDiChiusuraAvvisoPrecaricamentoInterstiziale = 0;

	/**
	 * Seconds before the tick asks for fine location. It counts down while it is 0 or more, fires
	 * at 0, and is set to -5 once permission is granted, which stops the countdown.
	 */
	public int timeCheckGpsPermission = 5;
	public boolean mascheraPermessoGpsInVisualizzazione = false;
	public boolean selezionaCitta = false;
	public boolean InselezionaCitta = false;
	/**
	 * Launch count below which no interstitial is loaded or shown; compared with ValEsecuzioni.
	 */
	public static int nVolteInizialiNoInterstiziale = 5;
	/**
	 * Seconds to the next timed interstitial, counted down by the tick while the home is visible.
	 * It is set back to LoadInterstiziale_timer_default when it reaches 0 or when a page-change
	 * interstitial is shown.
	 */
	public int LoadInterstiziale_timer = 300;
	public int LoadInterstiziale_timer_default = 300;

	public static boolean isInterstizialeOnDisplay;
	/**
	 * Two minutes, 120000 ms, must pass after any interstitial or open ad before a timed or
	 * page-change interstitial is shown.
	 */
	private static final long INTERVALLO_MIN_CAMBIOPAGINA_MS = 2 * 60 * 1000;
	public static boolean isSensoreGpsEnabled;
	/**
	 * Time in ms when an ad was last shown; it starts at 0, so the first ad is never held back by
	 * the two-minute spacing.
	 */
	public static long ultimoInterstizialeMostratoMs;

	/**
	 * Background-location requests made in this process; once it is 1, requestLocationPermission
	 * stops asking and proceeds with foreground access.
	 */
	private static int contaGPSBackgroundRequest;
	/**
	 * Ticks counted while a skipped animation waits to be repeated; only a log line reads it, at
	 * 20.
	 */
	private static int contatoreBlocco;
	public static Animation newAnimation;

	// Serve per le animazioni fluide
	public float angolo_max_old = -1000;
	int tanim = 0;
	private int TempoAnimazione = 0;

	LocationManager lm;
	/**
	 * Replaced by setupGps before each registration; CloseGps removes updates from whichever
	 * instance is current, so the old one must be removed before the swap.
	 */
	LocationListener locationListener = new MyLocationListener();

	/**
	 * ----------------------- CICLO DI VITA -----------------------
	 */

	private void handleLocationUpdates() {
		// Location updates with background access
		setupGps();
	}

	/**
	 * Reached from onRequestPermissionsResult when location is usable without background access;
	 * it sets up GPS exactly as handleLocationUpdates does.
	 */
	private void handleForegroundLocationUpdates() {
		setupGps();
	}

	/**
	 * Inflates without attaching to the container; all wiring waits for onViewCreated, which
	 * stores the view for lookups.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_home, container, false);
	}

	/**
	 * Sets the static instance, contesto and activity first, because every preference helper and
	 * later step reads them. It then installs back handling and loads the geoid table. Next it
	 * picks the tutorial or the normal start, draws a 12-hour chart and preloads the open ad.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.view = view;

		instance = this;
		contesto = requireActivity();
		activity = requireActivity();
		Log.e("Home.java", "onViewCreated");

		// Back first pops this activity's fragment stack; only when that stack is empty does it
		// open the exit page, whose return decides whether the app closes.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				FragmentManager fm = requireActivity().getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
					return;
				}
				ApriMascheraUscita();
			}
		});

		// The egm96 raw resource is read on a separate thread so opening the screen is not held up
		// by it.
		new Thread(new Runnable() {
			public void run() {
				Geoid.init(contesto.getResources().openRawResource(R.raw.egm96complete));
			}
		}).start();

		// TUTORIAL
		if (!CaricaImpostazioni("Tutorial").equals("OK")) {
			// First run: the tutorial opens without update mode, and SecondoBlocco only runs later
			// from alRitornoDaTutorial.
			CaricaTutorial(false);
		} else {
			// Tutorial already done: if the stored version name differs from the installed one,
			// the tutorial reopens in update mode; otherwise the second stage starts at once.
			String VersioneAttuale = CaricaImpostazioni("VersioneAPP");
			String versioneCode = getVersionName();

			if (!VersioneAttuale.equals(versioneCode)) {
				SalvaImpostazioni("VersioneAPP", versioneCode);
				CaricaTutorial(true);
			} else {
				isTutorialIsOk = true;
				SecondoBlocco();
				AvviaWork();
				MainPage.SegnalaWizardCompletato();
			}
		}
		// The chart is drawn straight away from stored history, whatever the tutorial outcome.
		CaricaGrafico(12);

		CaricaInterstizialeOpenAds(2);

		richiediPermessoNotifiche();
	}

	/**
	 * Asks only on Android 13 and above, where notifications need a runtime permission. The answer
	 * arrives under REQUEST_CODE_PERMISSIONS, but it carries no location entry, so the location
	 * branch there ignores it.
	 */
	private void richiediPermessoNotifiche() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_PERMISSIONS);
			}
		}
	}

	/**
	 * Refreshes alerts and restarts the timer if onPause stopped it, then re-enables the
	 * countdown. A redraw is requested when Uty holds a reading above the -100 sentinel. Icons are
	 * redrawn only if the skin changed since the last check.
	 */
	@Override
	public void onResume() {
		ControllaAllerteMeteo();

		// Faccio ripartire il timer se era stato fermato.
		if (mTimer == null) {
			isFermaTimer = false;
			AvviaTimer(1);
		}

		isDecrementaContatoreInterstizialeADV = true;

		Log.e("Home.java", "RESUME");
		// -100 is the "no pressure" sentinel used throughout; any value above it means Uty has a
		// reading worth drawing.
		if (Uty.getPressione() > -100) {
			AggiornaLancetta = true;
		}

		if (Uty.getIdSkin() != idSkin_old) {
			idSkin_old = Uty.getIdSkin();
			AggiornaIcone();
		}

		super.onResume();

		CaricaBannerNativoPrineRel();
	}

	/**
	 * Returns true only when the top running task belongs to another package; an empty task list
	 * or any exception gives false, so the timer keeps running.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (!tasks.isEmpty()) {
				ComponentName topActivity = tasks.get(0).topActivity;
				if (!topActivity.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public void onPause() {
		// The timer is stopped only when another app is in front; a pause caused by a dialog or by
		// this app's own screens leaves it running.
		if (isApplicationSentToBackground(requireActivity())) {
			// Fermiamo il timer per sbloccare la batteria da attività
			// intensive.
			isFermaTimer = true;
			FermaTimer();

		}

		// pressure_value also qualifies when Uty.isPressioneInRange accepts it, so the needle is
		// redrawn on return even without a value from Uty.
		if (Uty.getPressione() > -100 || Uty.isPressioneInRange(pressure_value)) {
			AggiornaLancetta = true;
		}

		// Freezes the interstitial countdown while paused; onResume turns it back on.
		isDecrementaContatoreInterstizialeADV = false;

		super.onPause();
	}

	/**
	 * 
	 * 
	 * -----------------------EVENTI
	 * -----------------------------------------------------------------------
	 * --------------------------
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Both orientations do the same thing: ask the next tick for a needle redraw and clear
			// TempoAnimazione.
			AggiornaLancetta = true;
			TempoAnimazione = 0;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			AggiornaLancetta = true;
			TempoAnimazione = 0;
		}
	}

	/**
	 * Releases the timer, location updates and sensor listener before dropping instance and view.
	 * The tick and AggiornaVistaAllerta both check view for null, so any callback arriving later
	 * does nothing.
	 */
	@Override
	public void onDestroyView() {
		FermaTimer();
		CloseGps();

		try {
			if (mSensorManager != null)
				mSensorManager.unregisterListener(this);
		} catch (Exception e) {

		}

		instance = null;
		view = null;
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// On being shown again it catches up on what changed while hidden: alert box, needle, skin
		// and banner. Exceptions are ignored so showing the page cannot crash here.
		if (!hidden && view != null) {
			try {
				// Ri applica lo stato visivo dell'eventuale allerta cambiato
				// mentre questo fragment era nascosto.
				AggiornaVistaAllerta(AllerteMeteo.esitoSalvato(contesto));

				if (Uty.getPressione() > -100 || Uty.isPressioneInRange(pressure_value)) {
					AggiornaLancetta = true;
				}

				if (Uty.getIdSkin() != idSkin_old) {
					idSkin_old = Uty.getIdSkin();
					AggiornaIcone();
				}

				CaricaBannerNativoPrineRel();
			} catch (Exception ignored) {
			}
		}
	}

	// Indica se questo fragment è agganciato e visibile.
	public boolean isActivityMain() {
		try {
			return isAdded() && !isHidden();
		} catch (Exception ex) {
			// If the check throws, the page counts as visible, so the interstitial countdown keeps
			// running.
			return true;
		}
	}

	/**
	 * Returns the host as MainPage or null; every caller that opens a page returns quietly when it
	 * is null.
	 */
	private MainPage mainPage() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MainPage) {
			return (MainPage) activity;
		}
		return null;
	}

	private void ApriMascheraUscita() {
		MainPage main = mainPage();
		if (main == null) {
			return;
		}
		// The Runnable runs when the exit page returns to this one; Exit.isToDoExit then says
		// whether the user chose to leave.
		main.openFragmentAboveMain(new Exit(), "EXIT", new Runnable() {
			@Override
			public void run() {
				alRitornoDaExit();
			}
		});
	}

	// Al ritorno dalla maschera di uscita chiude l'app oppure ricarica il banner.
	private void alRitornoDaExit() {
		// The flag is cleared before closing so it cannot fire again if this page comes back.
		if (Exit.isToDoExit) {
			Exit.isToDoExit = false;
			MainPage.ChiudiApp(getActivity());
		} else {
			CaricaBannerNativoPrineRel();
		}
	}

	// Spegne nuovamente il flag che ce lo fa' tornare oppure indica che
	// l'utente l'ha ignorato.
	private void alRitornoDaSelezionaCitta() {
		InselezionaCitta = false;
		selezionaCitta = false;
	}

	/**
	 * Update mode sets Tutorial.passo to 98 before opening; first-run mode sets nonAnimare, which
	 * keeps Ruota from animating until alRitornoDaTutorial clears it.
	 */
	protected void CaricaTutorial(boolean isAggiornamento) {

		if (isAggiornamento) {
			Tutorial.passo = 98;
		} else {
			nonAnimare = true;
		}

		MainPage main = mainPage();
		if (main == null) {
			return;
		}
		main.openFragmentAboveMain(new Tutorial(), "TUTORIAL", new Runnable() {
			@Override
			public void run() {
				alRitornoDaTutorial();
			}
		});
	}

	// Logica da eseguire al ritorno dal tutorial.
	private void alRitornoDaTutorial() {
		// Saving the version here stops the next launch from reopening the tutorial; the rest is
		// the same second-stage start as a normal launch.
		SalvaImpostazioni("VersioneAPP", getVersionName());
		nonAnimare = false;
		isTutorialIsOk = true;
		SecondoBlocco();
		AvviaWork();
		// In modo che l'hub smetta di guidare il wizard iniziale.
		MainPage.SegnalaWizardCompletato();
	}

	/**
	 * Seconda parte dell'inizializzazione, eseguita a tutorial completato.
	 */
	protected void SecondoBlocco() {

		// Prima cosa avvio il GPS (che prende un sacco di secondi ad avviarsi)
		setupGps();

		// Inizalizzo i valori
		InizializzaValori();

		InizializzaEventi();

		/**
		 * Gestisce il numero di volte che ho aperto il programma
		 */
		ValEsecuzioni = CaricaImpostazioniFloat("ValEsecuzioni");

		// Dopo 6 ESECUZIONI mostro l'adv OPENADS
		if (ValEsecuzioni > 5) {
			// Flag che successivamente fa' comparire il banner OPENADS
			isMostraOpenADV = true;
		}

		// Imposta l'intervallo fra gli interstiziali
		if (ValEsecuzioni < 5) {
			// ValEsecuzioni still holds the count before this launch. Stored 0 to 4 gives a
			// 900-second interval between timed interstitials, and 5 or more gives 300 seconds.
			LoadInterstiziale_timer = 900;
			LoadInterstiziale_timer_default = 900;
		} else {
			LoadInterstiziale_timer = 300;
			LoadInterstiziale_timer_default = 300;
		}

		// Dopo 5 esecuzioni precarico l'interstiziale
		if (ValEsecuzioni >= nVolteInizialiNoInterstiziale && isFree) {

			// With a stored count of 5, the sixth launch is the first to preload an interstitial.
			// It also sets isLanciADVFreeFiniti, which makes the first needle animation show the
			// loading notice.
			CaricaInterstiziale(false, 2);
			isLanciADVFreeFiniti = true;
		}

		// Incrementa il numero di esecuzioni
		ValEsecuzioni++;
		// Stored as a float and now including this launch, so the first start stores 1.
		SalvaImpostazioniFloat("ValEsecuzioni", ValEsecuzioni);

		// Se non gli ho mai chiesto di proteggere l'app
		if (!CaricaImpostazioni("huawei").equals("OK")) {
			// ifHuaweiAlert shows the protect-app panel only when the target activity resolves.
			// Choosing to protect saves "OK" so it is not offered again; "not now" only hides it.
			ifHuaweiAlert();
		}

		// Se non ho visualizzato la maschera di huawei
		if (((LinearLayout) findViewById(R.id.LayoutHuawei)).getVisibility() == View.GONE) {
			// The int cast applies before %, so the count is truncated and then taken modulo 10.
			// For example, 19 gives 9. The vote panel therefore appears on launches 9, 19, 29 and
			// so on until the user votes, and never while the protect-app panel is shown.
			int corrente = (int) ValEsecuzioni % 10;
			// Se non ho mai votato mostro l'adv del voto
			if (!CaricaImpostazioni("isVotato").equals("OK")) {
				if (corrente == 9) {
					VisualizzaMascheraVoto();
				}
			}
		}

		// ---------------------------------------------------------------------
		// Inizializzo i valori di OPENWEATHER dall'ultimo lancio
		String Da_OW = CaricaImpostazioni("StatoMeteoOW");
		// Expected as "stamp#a#b#c#d", whose four values go in order to Uty.Temperatura_OW,
		// Umidita_OW, Pressione_OW and Icona_OW; any other field count leaves Uty untouched.
		String[] Split_OW = Da_OW.split("#");

		if (Split_OW.length == 5) {
			// Example: stamp 1000 with current minute count 1300 gives 300, under 360, so the
			// values are restored; at 1400 the difference is 400 and nothing is restored.
			int volteTimeStamp = Uty.ConvertToInt32(Split_OW[0]);
			// Se meno di 6 ore

			int OdierTime = Uty.ConvertToInt32(Uty.getTimeTotaleMinuti());

			// The stamp and getTimeTotaleMinuti both count minutes, so 360 is six hours.
			if (OdierTime - volteTimeStamp < 360) {
				Uty.Temperatura_OW = Split_OW[1];
				Uty.Umidita_OW = Split_OW[2];
				Uty.Pressione_OW = Split_OW[3];
				Uty.Icona_OW = Split_OW[4];
			}
		}

		// ---------------------------------------------------------------------
		// Inizializzo i valori di FORECAST dall'ultimo lancio
		String Da_Forecast = CaricaImpostazioni("StatoMeteoForecast");
		String[] Split_Forecast = Da_Forecast.split("#");

		// The forecast record has six fields and uses the same six-hour freshness window as the
		// record above.
		if (Split_Forecast.length == 6) {
			int volteTimeStamp = Uty.ConvertToInt32(Split_Forecast[0]);
			// Se meno di 6 ore

			int OdierTime = Uty.ConvertToInt32(Uty.getTimeTotaleMinuti());

			if (OdierTime - volteTimeStamp < 360) {
				Uty.Temperatura_Forecast = Split_Forecast[1];
				Uty.Umidita_Forecast = Split_Forecast[2];
				Uty.Pressione_Forecast = Split_Forecast[3];
				Uty.PercNuvolosita_Forecast = Split_Forecast[4];
				Uty.StatoMeteo_Forecast = Split_Forecast[5];
			}
		}

		// Aggiorno la grafica
		AggiornaIcone();

		// Picks the reference pressure from history and, if it is above 500, draws the max needle.
		ImpostaPressioneOld();

		// Se non riesco a recuperare da SharedPreference dati sull' altitudine,
		// carico quello di GPS.
		InizializzaAltitudineConValoreUltimo();
	}

	/**
	 * Sets the locale on the shared Resources so later string lookups follow lang, lowercased. The
	 * tick calls it whenever forced English is on and R.string.locale is not "en".
	 */
	public void ImpostaLingua(String lang) {
		Resources res = contesto.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.setLocale(new Locale(lang.toLowerCase()));
		requireActivity().createConfigurationContext(conf);
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Se ho perso la posizione, carico l'ultimo valore di altitudine con cui mi
	 * sono salvato.
	 * 
	 */
	public void InizializzaAltitudineConValoreUltimo() {
		// -100 means no altitude yet. The widget's stored value wins over the last GPS value, and
		// stored values of zero or below are ignored, so an altitude below sea level is never
		// restored here.
		if (Uty.altitudine == -100) {
			// Preso da WIDGET
			float altini = CaricaImpostazioniFloat("AltitudineService");
			if (altini > 0) {
				Uty.altitudine = (int) altini;
			} else {
				// Preso dall'ultima volta che ha ricevuto la posizione dal GPS
				altini = CaricaImpostazioniFloat("Setting_AltitudineAutoValue");
				if (altini > 0) {
					Uty.altitudine = (int) altini;
				}
			}
		}
	}

	private void InizializzaEventi() {

		// Tapping the test label replays the needle animation with the current pressure.
		TextView tw = findViewById(R.id.TWTest);
		tw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Ruota(pressure_value);
			}
		});

		/**
		 * Pulsante Settings
		 */
		ImageView iv = findViewById(R.id.ButtSettings);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is only staged here; MostraInterstizialeCambioPagina opens it at once
				// or after an interstitial is dismissed.
				ImpostaCambioPagina(new Impostazioni(), "IMPOSTAZIONI");
				MostraInterstizialeCambioPagina();
			}
		});

		/**
		 * Pulsante Vota
		 */
		ImageView iv2 = findViewById(R.id.ButtVota);
		iv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the store page for urlVota and records the vote straight away, whether or
				// not the user actually rates.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details" + "?id=" + urlVota));
				startActivity(i);
				SalvaImpostazioni("isVotato", "OK");
			}
		});

		/**
		 * Pulsante Scatta Foto
		 */
		ImageView iv3 = findViewById(R.id.ButtScattaFoto);
		iv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without camera permission, the answer reaches onRequestPermissionsResult under
				// REQUEST_IMAGE_CAPTURE, which then does the same two steps as the else branch.
				if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.CAMERA }, Home.REQUEST_IMAGE_CAPTURE);
				} else {
					isScattaFotoAction = true;
					MostraInterstizialeCambioPagina();
				}
			}
		});

		/**
		 * Pulsante MessaggioVota (VOTA ORA ▄▄▄▄▄▄ )
		 */
		TextView tw2 = findViewById(R.id.TWVotaOra);
		tw2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details" + "?id=" + urlVota));
				startActivity(i);
				((LinearLayout) findViewById(R.id.LayoutVota)).setVisibility(View.GONE);
				SalvaImpostazioni("isVotato", "OK");
			}
		});

		/**
		 * Pulsante MessaggioVota (VOTA DOPO ▄▄▄▄▄▄ )
		 */
		TextView tw3 = findViewById(R.id.TWPiuTardi);
		tw3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.LayoutVota)).setVisibility(View.GONE);

			}
		});

		/**
		 * Pulsante HUAWEI PROTEGGI APP
		 */
		TextView tw4 = findViewById(R.id.TWProteggiaApp);
		tw4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				huaweiProtectedApps();
				((LinearLayout) findViewById(R.id.LayoutHuawei)).setVisibility(View.GONE);
				SalvaImpostazioni("huawei", "OK");
			}
		});

		/**
		 * Pulsante HUAWEI (NON ADESSO)
		 */
		TextView tw5 = findViewById(R.id.TWNonAdesso);
		tw5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.LayoutHuawei)).setVisibility(View.GONE);

			}
		});

		/**
		 * Inserisce il link alla pagina della mappa.
		 */
		ImageView imgMap = findViewById(R.id.imgMap);
		imgMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map opens only with a known position and an accuracy under 100 m.
				if (latitudine != -1 && longitudine != -1 && accuratezza < 100) {
					ImpostaCambioPagina(new MappaOsm(), "MAPPAOSM");
					MostraInterstizialeCambioPagina();
				}
			}
		});

		/**
		 * Mostra lo Spinner per le impostazioni Manuali
		 */
		final ImageView imgSettingMax = findViewById(R.id.imgSettingMax);
		imgSettingMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mostro Auto
				TextView AutoDesc = findViewById(R.id.TWAuto_desc);
				LinearLayout ll = findViewById(R.id.LLSettingMax);

				if (ll.getVisibility() == View.VISIBLE) {
					// Colours are ARGB: alpha 00 leaves the icon background transparent while the
					// panel is closed, and alpha 33 tints it while open.
					imgSettingMax.setBackgroundColor(Color.parseColor("#0033b5e5"));
					AutoDesc.setVisibility(View.GONE);
					ll.setVisibility(View.GONE);

				} else {
					// Cambio background della icona che ha aperto la maschera
					imgSettingMax.setBackgroundColor(Color.parseColor("#3333b5e5"));
					AutoDesc.setVisibility(View.VISIBLE);
					ll.setVisibility(View.VISIBLE);
				}

			}
		});

		/**
		 * Abbassare la lancetta MAX
		 */
		ImageView ButtMaxMinus = findViewById(R.id.ButtMaxMinus);
		ButtMaxMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The base is pressioneOld truncated, or 1010 when pressioneOld is below 100. For
				// example, with pressioneOld 1013.6 and two presses from offset 0, the stored
				// manual value is 1013 − 2 = 1011.
				manual_setting_max--;

				int pressioneInizialeTemp = 1010;
				if (pressioneOld < 100) {
					pressioneInizialeTemp = 1010;
				} else {
					pressioneInizialeTemp = (int) pressioneOld;
				}

				double pressioneRiferimento_max = pressioneInizialeTemp + manual_setting_max;
				SalvaImpostazioniFloat("ManualSettingValue", (float) pressioneRiferimento_max);
				// Switching to manual makes RuotaMax and the trend arrow read ManualSettingValue
				// instead of pressioneOld.
				SalvaImpostazioni("StoricoAutomatico", "NO");

				RuotaMax(pressioneRiferimento_max);
			}
		});

		/**
		 * Alzare la lancetta MAX
		 */
		ImageView ButtMaxPlus = findViewById(R.id.ButtMaxPlus);
		ButtMaxPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the minus button; for example, base 1010 with offset 3 stores 1013.
				manual_setting_max++;
				int pressioneInizialeTemp = 1010;

				if (pressioneOld < 100) {
					pressioneInizialeTemp = 1010;
				} else {
					pressioneInizialeTemp = (int) pressioneOld;
				}
				double pressioneRiferimento_max = pressioneInizialeTemp + manual_setting_max;
				SalvaImpostazioniFloat("ManualSettingValue", (float) pressioneRiferimento_max);
				SalvaImpostazioni("StoricoAutomatico", "NO");

				RuotaMax(pressioneRiferimento_max);

			}
		});

		// Assegno l'evento al Pulsante della maschera
		final ToggleButton TAnd = findViewById(R.id.SWAutoMax);
		TAnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked restores automatic mode using pressioneOld, or 1010 when it is below
				// 100. Unchecked switches to manual, where RuotaMax ignores its argument and reads
				// the stored manual value.
				if (TAnd.isChecked()) {
					SalvaImpostazioni("StoricoAutomatico", "OK");
					double pressioneRiferimento_max = 1010;
					if (pressioneOld < 100) {
						pressioneRiferimento_max = 1010;
					} else {
						pressioneRiferimento_max = pressioneOld;
					}
					RuotaMax(pressioneRiferimento_max);

				} else {
					SalvaImpostazioni("StoricoAutomatico", "NO");
					RuotaMax(pressioneOld);
				}
			}
		});
	}

	/**
	 * Starts the protect-apps activity through an "am start" shell command for the current user;
	 * an IOException is swallowed.
	 */
	private void huaweiProtectedApps() {
		try {
			String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Uses reflection to call Process.myUserHandle and the user service's getSerialNumberForUser.
	 * Any failure or null result gives an empty string, which leaves the --user argument empty.
	 */
	private String getUserSerial() {
		// noinspection ResourceType
		Object userManager = getSystemService(Context.USER_SERVICE);
		if (null == userManager)
			return "";

		try {
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
			Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
			if (userSerial != null) {
				return String.valueOf(userSerial);
			} else {
				return "";
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	/*****************************************************************************
	 * *************AVVIA MASCHERE********************************************
	 ****************************************************************************/
	private void ImpostaCambioPagina(Fragment fragment, String tag) {
		// Only stores the target; nothing opens until ProseguiCambioPagina runs.
		CambioPaginaFragment = fragment;
		CambioPaginaTag = tag;
	}

	/**
	 * A pending photo action takes priority and returns early, leaving any staged page for a later
	 * call.
	 */
	private void ProseguiCambioPagina() {
		if (isScattaFotoAction) {
			isScattaFotoAction = false;
			ScattaFoto();
			return;
		}

		if (CambioPaginaFragment != null) {
			ApriCambioPagina();
		}
	}

	/**
	 * The staged page is cleared before opening, so a second call opens nothing; without a
	 * MainPage host the page is dropped.
	 */
	private void ApriCambioPagina() {
		Fragment fragment = CambioPaginaFragment;
		if (fragment == null) {
			return;
		}
		CambioPaginaFragment = null;
		String tag = CambioPaginaTag;
		CambioPaginaTag = null;

		MainPage main = mainPage();
		if (main != null) {
			main.openFragmentAboveMain(fragment, tag);
		}
	}

	/**
	 * Maps pressure to degrees for the active skin. Skin 1 works in inHg from 29.5, so 30.5 inHg
	 * gives 79.55°. Skins 2 and 3 start at 1000 hPa: 1047 gives about 90° at 1.91489, and 1043
	 * gives about 90° at 2.093. Other skins start at 1010 with 4.5° per unit, so 1020 gives 45°.
	 * Pressures below the start give negative angles.
	 */
	private float angoloPerPressione(double pressione) {
		float fVal = 0;

		if (idSkin == 1)

		{
			float angoloInizio = 29.5f;
			float fattoreMoltiplicativo = 79.55f;

			// Corpo centrale variabile
			fVal = ((float) Uty.PressioneInFormatoCorrente(pressione, "inHg") - angoloInizio) * fattoreMoltiplicativo;
		} else if (idSkin == 2)

		{
			float angoloInizio = 1000.0f;
			float fattoreMoltiplicativo = 1.91489f;

			fVal = ((float) pressione - angoloInizio) * fattoreMoltiplicativo;
		} else if (idSkin == 3)

		{
			float angoloInizio = 1000.0f;
			float fattoreMoltiplicativo = 2.093f;

			fVal = ((float) pressione - angoloInizio) * fattoreMoltiplicativo;
		}

		else {
			float angoloInizio = 1010.0f;
			float fattoreMoltiplicativo = 4.50f;

			// Corpo centrale variabile
			fVal = ((float) pressione - angoloInizio) * fattoreMoltiplicativo;

		}

		return fVal;
	}

	public void LanciaMaschera(int IdAzione) {

	}

	/**
	 * Only action 1 does anything: it opens the photo page.
	 */
	private void AvviaAzioneLancioMascheraInterno(int idAzione) {

		if (idAzione == 1) {
			ScattaFoto();
		}

	}

	/**
	 * Apre la maschera Foto sopra la pagina principale.
	 */
	public void ScattaFoto() {
		MainPage main = mainPage();
		if (main != null) {
			main.openFragmentAboveMain(new Foto(), "FOTO");
		}
	}

	/**
	 * Creates a uniquely named JPEG in the app's external Pictures folder, named after the current
	 * time. The path goes to currentPhotoPath and is saved so it is still known when the camera
	 * returns.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		currentPhotoPath = image.getAbsolutePath();
		SalvaImpostazioni("currentPhotoPath", currentPhotoPath);
		return image;
	}

	/**
	 * Proceeds only when some activity can handle image capture. The camera receives read and
	 * write rights on a FileProvider URI, and the result comes back with REQUEST_IMAGE_CAPTURE.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile;
			try {
				photoFile = createImageFile();
				if (photoFile == null) {
					return;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}
			// The authority must match the FileProvider declared for the app, otherwise
			// getUriForFile throws.
			Uri photoURI = FileProvider.getUriForFile(contesto, "ffz.com.barometerprofree.fileprovider", photoFile);
			currentPhotoPath = photoFile.getAbsolutePath();
			SalvaImpostazioni("currentPhotoPath", currentPhotoPath);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The camera writes the photo to photoURI.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	/**
	 * 
	 * -----------------------TIMER-----------------------
	 */

	class TimeDisplayTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so everything is posted to mHandler and executes on the
		 * UI thread, one pass per second. The early returns inside skip every step after them for
		 * that tick.
		 */
		@Override
		public void run() {
			// Passa la chiamata al "looper" del thread principale
			mHandler.post(new Runnable() {
				public void run() {
					// Esegue la routine solo se la vista esiste ed il fragment
					// è agganciato.
					if (view == null || !isAdded()) {
						return;
					}

					// Stop request from onPause: the timer is cancelled on this tick and the flag
					// reset, so a later AvviaTimer starts normally.
					if (isFermaTimer) {
						if (isDebug) {
							Log.e("ADV", "[FERMATIMER] LoadInterstiziale_timer=" + LoadInterstiziale_timer);
						}
						FermaTimer();
						isFermaTimer = false;
						return;
					}

					// ------------NASCONDI MESSAGGIO INTERSTIZIALE
					// PRECARICATO-------------
					if (SecDiChiusuraAvvisoPrecaricamentoInterstiziale > 0) {
						// Counts down the 20 seconds set by
						// VisualizzaMessaggioPrecaricamentoInterstizile; at 0 the notice is hidden
						// through a further post to the main looper.
						SecDiChiusuraAvvisoPrecaricamentoInterstiziale--;
						if (SecDiChiusuraAvvisoPrecaricamentoInterstiziale == 0) {
							new Handler(contesto.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									NascondiMessaggioPrecaricamentoInterstiziale();
								}
							});

						}
					}

					// -----------CONTROLLO PERMESSO
					// GPS-----------------------------------------------------------------
					if (timeCheckGpsPermission >= 0 && !mascheraPermessoGpsInVisualizzazione) {
						// Counts 5, 4, … 0 while no prompt is open, and the request fires on the
						// tick that reaches 0, but only once the tutorial is done. If the tutorial
						// is not done on that tick, the next tick moves the counter to -1, and no
						// request is made here until onRequestPermissionsResult sets it back to 5.
						timeCheckGpsPermission--;
					}
					if (timeCheckGpsPermission == 0 && !mascheraPermessoGpsInVisualizzazione && isTutorialIsOk) {

						mascheraPermessoGpsInVisualizzazione = true;
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, ACCESS_FINE_LOCATION);
					}

					// -----------FORZA IN INGLESE----------------------------------------------------------------
					// Forza stringhe in INGLESE se richiesto nelle impostazioni
					String Lingua = contesto.getResources().getString(R.string.locale);
					// Checked every tick; the locale changes only while the string resource still
					// reports a language other than "en".
					if (CaricaImpostazioni("Setting_ForzaInglese").equals("OK")) {
						if (!Lingua.equals("en")) {
							ImpostaLingua("en");
						}
					}

					// -----------ALTITUDINE AUTOMATICA -------------------------------------------
					// Rinfresca il valore di altitudine dato dal widget,
					// senza impostare l'altitudine manuale
					{
						// Rinfresco l'altitudine solo se maggiore di -1000
						int altini = Uty.getAltitudine(null);
						// Only readings above -1000 replace Uty.altitudine; lower values count as
						// no reading.
						if (altini > -1000) {
							Uty.altitudine = altini;
						}
					}

					// -----------AGGIORNA POSIZIONE-------------------------------------------
					if (aggiornaPosizione) {
						aggiornaPosizione = false;
						getLocation();
					}

					// -------Mostra Maschera Scelta Posizione---------------------------------------------------
					if (selezionaCitta && !InselezionaCitta) {
						// Set before opening so later ticks do not stack a second city picker;
						// alRitornoDaSelezionaCitta clears both flags when the picker returns.
						InselezionaCitta = true;

						MainPage main = mainPage();
						if (main != null) {
							main.openFragmentAboveMain(new SelezionaCitta(), "SELEZIONA_CITTA", new Runnable() {
								@Override
								public void run() {
									alRitornoDaSelezionaCitta();
								}
							});
						}
					}

					// -----------DEBUG------------------------------------------------------------
					TextView TWDebug = findViewById(R.id.TWDebug);

					// Gestione debug
					if (isDebugLabel) {
						TWDebug.setVisibility(View.VISIBLE);
					} else {
						TWDebug.setVisibility(View.GONE);
					}

					// Aggiorna i dati sulla icona della freccia di
					// andamento
					double rif_medio = pressioneOld;
					// In manual mode the arrow compares against the stored manual value instead of
					// pressioneOld.
					if (CaricaImpostazioni("StoricoAutomatico").equals("NO")) {
						rif_medio = CaricaImpostazioniFloat("ManualSettingValue");
					}

					// At least 1 above the reference points up, and at least 1 below points down.
					// Anything in between is stable and forces lampeggiofreccia to 0, so the
					// stable icon does not blink. For example, 1014.2 against 1013.0 shows up.
					freccia = getResources().getDrawable(R.drawable.stabile);

					// Barometer
					if ((pressure_value - rif_medio) >= 1) {
						freccia = getResources().getDrawable(R.drawable.up);
					} else if ((pressure_value - rif_medio) <= -1) {
						freccia = getResources().getDrawable(R.drawable.down);
					} else {
						lampeggiofreccia = 0;
					}

					// Aggiorna Icone e affini
					if (contasecondi_AggiornaIcone >= (30)) {

						// Every 30 ticks, a pending widget refresh or a newly added widget
						// restarts background work, at most one of them per pass. The counter then
						// restarts and the icons are redrawn.
						if (refreshWidget) {
							AvviaWork();
							refreshWidget = false;
						} else if (Uty.isWidgetInseritoAdesso) {
							AvviaWork();
							Uty.isWidgetInseritoAdesso = false;
						}

						contasecondi_AggiornaIcone = 0;
						AggiornaIcone();
					}

					// Senza pressione di riferimento la freccia lampeggia
					if (pressioneOld == 0) {
						// With no reference value, the toggle is forced to its hidden state for
						// this tick.
						lampeggiofreccia = 1;
					}

					{
						// Toggle: 0 shows the icon and steps to 1, and any other value hides it
						// and steps to 0. A rising or falling trend therefore alternates shown and
						// hidden each second, while the stable branch above resets to 0 every
						// tick.
						ImageView ivf = findViewById(R.id.imgTendenza);
						if (lampeggiofreccia == 0) {
							ivf.setImageDrawable(freccia);
							ivf.setVisibility(View.VISIBLE);
						} else {
							lampeggiofreccia = -1;
							ivf.setVisibility(View.INVISIBLE);
						}
						lampeggiofreccia++;
					}

					// Se non ho il sensore di pressione prendo il dato di
					// pressione da Uty
					if (!isPressioneSensoreEnabled) {
						// Without a sensor, pressure is copied from Uty on every tick; with one,
						// onSensorChanged keeps pressure_value current.
						pressure_value = (float) Uty.getPressione();
					}

					if (TempoAnimazione > 0) {
						TempoAnimazione--;
					}

					if (isFirstAnimation) {

						// Se ho ricevuto il dato dall'altitudine
						// automatica, allora posso ruotare la lancetta.
						if (Uty.altitudine > -100 && pressure_value > 0 && !nonAnimare && Uty.isPressioneInRange(pressure_value)) {
							// The first animation waits for an altitude above -100, a positive
							// in-range pressure and no first-run tutorial. It then re-picks the
							// reference pressure, now that pressure_value is known.
							isFirstAnimation = false;
							if (isLanciADVFreeFiniti) {
								VisualizzaMessaggioPrecaricamentoInterstizile();
							}

							Ruota(pressure_value);
							ImpostaPressioneOld();

						}

					}

					// -----------Dopo un aggiornamento
					// automatico---------------------------
					if (AggiornaLancetta) {
						// A redraw request waits until the pressure is in range. The max needle is
						// redrawn only with a reference above 500 and no animation running.
						if (Uty.isPressioneInRange(pressure_value)) {
							// Lancio l'animazione della lancetta
							AggiornaIcone();
							Ruota(pressure_value);

							if (pressioneOld > 500 && !isAnimazioneInCorso) {
								RuotaMax(pressioneOld);
							}

							AggiornaLancetta = false;
						}

					}

					// Conta i tick in cui un'animazione resta da ripetere
					if (daRipetereAnimazione) {
						if (Uty.isPressioneInRange(pressure_value)) {
							contatoreBlocco++;

							if (contatoreBlocco == 20) {
								Log.e("Home.java", "SBLOCCO BLOCCAGGIO ANIMAZIONE !!! (E' STATO DISATTIVATO)");
							}

						}
					}

					TextView TWDebug2 = findViewById(R.id.TWDebug);
					// The debug text comes from preferences and is rebuilt every tick, even while
					// the label is hidden.
					String debugString = "NLanci=" + CaricaImpostazioniFloat("NLanciWorker");
					debugString += "    Storico:" + CaricaImpostazioni("ServiceStorico");
					debugString += "\n\rAlt Service:" + CaricaImpostazioniFloat("AltitudineService");
					TWDebug2.setText("**DEB*" + debugString);

					// ------------- TEST METEO ---------------
					if (!Uty.isMeteoOK) {

						// Ricomincio da open weather
						String Da_OW = CaricaImpostazioni("StatoMeteoOW");
						// While weather is not marked valid, saved records no older than 10
						// minutes are reused and mark it valid; older records wait for the
						// download below.
						String[] Split_OW = Da_OW.split("#");

						if (Split_OW.length == 5) {
							int volteTimeStamp = Uty.ConvertToInt32(Split_OW[0]);

							int OdierTime = Uty.ConvertToInt32(Uty.getTimeTotaleMinuti());

							if (OdierTime - volteTimeStamp < 10) {
								Uty.Temperatura_OW = Split_OW[1];
								Uty.Umidita_OW = Split_OW[2];
								Uty.Pressione_OW = Split_OW[3];
								Uty.Icona_OW = Split_OW[4];
								Uty.isMeteoOK = true;
							}
						}

						// Continuo da Forecast
						String Da_Forecast = CaricaImpostazioni("StatoMeteoForecast");
						String[] Split_Forecast = Da_Forecast.split("#");

						if (Split_Forecast.length == 6) {
							int volteTimeStamp = Uty.ConvertToInt32(Split_Forecast[0]);

							int OdierTime = Uty.ConvertToInt32(Uty.getTimeTotaleMinuti());

							if (OdierTime - volteTimeStamp < 10) {
								Uty.Temperatura_Forecast = Split_Forecast[1];
								Uty.Umidita_Forecast = Split_Forecast[2];
								Uty.Pressione_Forecast = Split_Forecast[3];
								Uty.PercNuvolosita_Forecast = Split_Forecast[4];
								Uty.StatoMeteo_Forecast = Split_Forecast[5];
								Uty.isMeteoOK = true;
							}
						}

					}

					// Download gate, reached every 900 ticks after the first pass at the 895 start
					// value.
					if (contasecondi_ScaricaMeteoWeb == 900) {
						// Tento di riprendere l'ultima posizione utilizzata: la piu' recente fra quella
						// del GPS/rete e quella della citta' scelta (UltimaPosizioneGeoCode)
						if (latitudine == -1 && longitudine == -1) {
							// With no position known, the newest of the saved device and city
							// positions is chosen, and its provider name serves as a preference
							// key holding "lat#lon#minutes". An entry of 3 characters or fewer
							// sets the counter to 860 and returns, so the next try comes 40 ticks
							// later and the rest of this tick is skipped.
							Location ultima = Uty.getUltimaLocationValida(null, CaricaImpostazioni("UltimaPosizione"), CaricaImpostazioni("UltimaPosizioneGeoCode"));
							String Storico = (ultima == null) ? "" : CaricaImpostazioni(ultima.getProvider());
							if (Storico == null || Storico.length() <= 3) {
								contasecondi_ScaricaMeteoWeb = (900 - 40);
								return;
							}
							String[] valori = Storico.split("#");
							if (valori.length == 3) {

								long timeStampSalvato = Uty.ConvertToLong(valori[2]);
								long timeStampAttuale = Uty.ConvertToLong(Uty.getTimeTotaleMinuti());

								// 2 giorni
								long differenza = timeStampAttuale - timeStampSalvato;
								// 2 × 24 × 60 = 2880 minutes. A position saved 3000 minutes ago is
								// ignored; one saved 1000 minutes ago restores latitude and
								// longitude.
								if (differenza < (2 * 24 * 60)) {
									latitudine = Uty.ConvertToDouble(valori[0]);
									longitudine = Uty.ConvertToDouble(valori[1]);
								}

							}
						}

						if (latitudine != -1 && longitudine != -1) {
							// isMeteoOK is cleared before the download, so AggiornaIcone shows the
							// loading view and the saved-record reuse above is retried. The
							// counter restarts from 0.
							Uty.isMeteoOK = false;
							Uty.ThreadScaricamentoMeteo(null, latitudine + "", longitudine + "");
						}
						contasecondi_ScaricaMeteoWeb = 0;
					}
					contasecondi_ScaricaMeteoWeb++;
					contasecondi_AggiornaIcone++;

					// ---------------------ADV ----------------------------------

					// Decremento il contatore solo quando la home è visibile
					if (isFree && isDecrementaContatoreInterstizialeADV && isActivityMain()) {
						// Counts down only for free users while resumed and visible, so leaving
						// the home page pauses the schedule.
						LoadInterstiziale_timer--;
					}

					MantieniInterstizialePronto();

					// With 20 seconds left, a load starts if none is ready; at 5 left with one
					// ready, the loading notice appears. At 0 the counter restarts, and
					// VisualizzaInterstiziale decides whether to show the ad.
					if (LoadInterstiziale_timer == 20 && isFree && !InterstizialePronto()) {
						CaricaInterstiziale(false, 2);
					}

					if (LoadInterstiziale_timer == 5 && isFree && InterstizialePronto()) {
						// Mostra avviso in attesa del caricamento
						VisualizzaMessaggioPrecaricamentoInterstizile();
					}

					// --------------------Visualizza subito
					// interstiziale------------------------
					if (LoadInterstiziale_timer == 0) {
						LoadInterstiziale_timer = LoadInterstiziale_timer_default;

						VisualizzaInterstiziale();
					}

					// ---------------------------------INIZIO
					// GESTIONE ALTERNANZA---------------------------------------
					if (isVisualizzaAndamento) {
						// The check runs before the increment, so the first swap comes on the 21st
						// tick with the setting on, and later swaps every 20 ticks.
						if (contatoreAlternanza == 20) {
							VisualizzaAlternanza();
							contatoreAlternanza = 0;
						}
						contatoreAlternanza++;
					}

				}
			});
		}
	}

	/**
	 * ------------------------METODI---------------------------------------
	 */

	/**
	 * In attesa della pressione a schermo
	 */
	private void InizializzaValori() {
		// Lancia il timer
		AvviaSensore();
		AvviaTimer(1);

		CaricaImpostazioniFloat("NLanciService");

		// Assegna l'immagine di base in base al tipo di skin richiesto.
		int idSkin = Uty.getIdSkin();
		// Copies the skin into the static idSkin that angoloPerPressione and RuotaMax read; the
		// local of the same name shadows it. Skins 1 to 3 draw the max needle on
		// imageViewLancettaMax_inhg and blank ImageViewLancettaMax, and the default skin does the
		// opposite, matching the view RuotaMax picks.
		Home.idSkin = idSkin;
		if (idSkin == 1)

		{
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.baseinhg);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta_inhg);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_vuota);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_max_inhg);
		} else if (idSkin == 2)

		{
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.base_skin3);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta_skin3);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_vuota);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_skin3_oro);
		} else if (idSkin == 3)

		{
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.base_skin4);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta_skin4);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_vuota);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_skin4_oro);
		}

		else {
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.base);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_max);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_vuota);

		}

		// Settings are stored as "OK" strings; any other value, or none, means off.
		if (CaricaImpostazioni("Setting_VisualizzaAndamento").equals("OK")) {
			isVisualizzaAndamento = true;
		} else {
			isVisualizzaAndamento = false;
		}

		if (CaricaImpostazioni("SempreAttivo").equals("OK")) {
			SempreAttivo = true;
		} else {
			SempreAttivo = false;
		}
	}

	// Visualizza alternanza tra grafico e andamento
	private void VisualizzaAlternanza() {
		// Se ho meno di due elementi nello storico
		if (Uty.getNElementiStorico() < 2) {
			// With fewer than two history entries the forecast view stays and no chart is shown.
			return;
		}

		LinearLayout lay_old = findViewById(R.id.LL_Previsione);
		LinearLayout lay_new = findViewById(R.id.LL_GraficoAndamento);

		// Each call flips between the forecast and chart layouts, redrawing the 12-hour chart
		// whenever the chart becomes visible.
		if (lay_new.getVisibility() == View.VISIBLE) {
			lay_old.setVisibility(View.VISIBLE);
			lay_new.setVisibility(View.GONE);
		} else {
			lay_old.setVisibility(View.GONE);
			lay_new.setVisibility(View.VISIBLE);
			CaricaGrafico(12);
		}

	}

	/**
	 * Shows the loading notice, starts its animation and arms the 20-second countdown in the tick
	 * that hides it again.
	 */
	private void VisualizzaMessaggioPrecaricamentoInterstizile() {

		((LinearLayout) findViewById(R.id.LLAvvisoCaricamentoInterstiziale)).setVisibility(View.VISIBLE);

		LottieAnimationView animationView = findViewById(R.id.animationViewPrecaricamento);
		animationView.setAnimation(R.raw.caricamento);
		animationView.playAnimation();
		animationView.addAnimatorListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (isDebug) {
					Log.e("Animation:", "start");
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				if (isDebug) {
					Log.e("Animation:", "repeat");
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (isDebug) {
					Log.e("Animation:", "end");
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (isDebug) {
					Log.e("Animation:", "cancel");
				}
			}
		});
		// Mostralo per poco tempo
		SecDiChiusuraAvvisoPrecaricamentoInterstiziale = 20;

	}

	/**
	 * Also called on every interstitial dismissal and from VisualizzaInterstiziale, so the notice
	 * does not stay up after the ad.
	 */
	private void NascondiMessaggioPrecaricamentoInterstiziale() {
		if (isDebug) {
			Log.e("BAROMETRO", "NascondiMessaggioPrecaricamentoInterstiziale()");
		}

		((LinearLayout) findViewById(R.id.LLAvvisoCaricamentoInterstiziale)).setVisibility(View.GONE);
	}

	/**
	 * ------------------------FUNZIONI AUTOINIZIALIZZANTI-------------------
	 */

	// Verifica di avere una connessione internet aperta
	private boolean isNetworkAvailable() {
		// Reports only whether an active network is connected, not whether any server can be
		// reached.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// analizza lo storico e imposta il valore del rif_medio (all'inizio) usato
	// per impostare la freccia.
	private void ImpostaPressioneOld() {
		// ServiceStorico is scanned only when it has exactly 24 '#'-separated values, from index
		// 23 down to 0. The first positive value more than 1 away from the current pressure wins.
		// If none qualifies, diffMin is used: the first non-qualifying entry, later replaced by
		// positive entries farther from the current value. Example: current 1013.0 with all
		// entries at 1013.5 leaves none qualifying, so 1013.5 becomes the reference.
		pressioneOld = 0;
		float diffMin = 0;

		String Storico = CaricaImpostazioni("ServiceStorico");

		if (Storico.contains("#")) {
			String[] valori = Storico.split("#");

			if (valori.length == 24) {
				// Parto dal basso perchè inizio a vedere quelli meno recenti.
				for (int a = 23; a >= 0; a--) {

					float dt = (float) Uty.ConvertToDouble(valori[a]);

					if (dt > 0 && Math.abs(pressure_value - dt) > 1) {
						pressioneOld = dt;
						break; // esco se ne ho trovato uno buono
					} else if (diffMin == 0) { // La prima volta memorizzo il
												// primo qualunque.

						diffMin = dt;
					} else { // memorizzo il meno vicino in valore assoluto.

						if (Math.abs(pressure_value - dt) > Math.abs(pressure_value - diffMin)) {
							if (dt > 0) {
								diffMin = dt;

							}
						}
					}
				}
			}
		}

		if (pressioneOld == 0) {
			pressioneOld = diffMin;
		}

		// A reference above 500 counts as real; the max needle is drawn unless the main needle is
		// mid-animation.
		if (pressioneOld > 500) {
			if (!isAnimazioneInCorso) {
				RuotaMax(pressioneOld);
			}
		}
	}

	// Questa funzione inserisce le imposatzioni base in attesa del ricevimento
	// di dati di latitudine e altitudine
	public Location getLocation() {
		// Returns the location found, or null; its side effects matter more. It sets latitudine
		// and longitudine, registers locationListener, saves UltimaPosizione, and refreshes
		// altitude and the EGM96 correction. Exceptions are printed and the result so far is
		// returned.
		Location diretto = null;

		try {

			// Without permission it returns at once; requestLocationPermission has already asked
			// for it.
			if (!requestLocationPermission(contesto)) {
				return null;
			}

			LocationManager lm = (LocationManager) contesto.getSystemService(Context.LOCATION_SERVICE);

			boolean esisteGps = hasGPSDevice(contesto);
			// Without a GPS device, a missing saved position or one at 0,0,0 makes the next tick
			// open the city picker; the method still goes on to try network location.
			if (!esisteGps) {
				// Se non esiste il dispositivo GPS e non ho una posizione
				// valida salvata, chiedo all'utente di scegliere la città.

				Location ultimaLoc = Uty.getUltimaLocationValida(CaricaImpostazioni("UltimaPosizioneService"), CaricaImpostazioni("UltimaPosizione"), CaricaImpostazioni("UltimaPosizioneGeoCode"));

				if (ultimaLoc != null) {
					if (ultimaLoc.getAltitude() == 0 && ultimaLoc.getLongitude() == 0 && ultimaLoc.getLatitude() == 0) {
						selezionaCitta = true;
					}
				} else {
					selezionaCitta = true;
				}
			}

			// Se il Gps è disattivato chiedo all'utente di attivarlo perche è
			// essenziale
			isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// The no-GPS dialog appears only when the device has GPS but it is switched off.
			if (!isGPSEnabled && esisteGps) {
				buildAlertMessageNoGps();
				isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}

			// getting network status
			isNetworkEnabled = isNetworkAvailable();

			// With neither GPS nor network, it falls back to the widget altitude and the newest
			// saved position, returning that position when one exists.
			if (!isGPSEnabled && !isNetworkEnabled) {
				// no network provider is enabled

				// Se ho la vecchia altitudine piu aggiornata, uso quella
				if (Uty.altitudine == -100) {
					float altini = CaricaImpostazioniFloat("AltitudineService");
					if (altini > 0) {
						Uty.altitudine = (int) altini;
					}
				}

				diretto = Uty.getUltimaLocationValida(CaricaImpostazioni("UltimaPosizioneService"), CaricaImpostazioni("UltimaPosizione"), CaricaImpostazioni("UltimaPosizioneGeoCode"));

				if (diretto != null) {
					latitudine = diretto.getLatitude();
					longitudine = diretto.getLongitude();
					return diretto;
				}

			} else {

				if (isGPSEnabled && ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					// Updates arrive every 10 s or 5 m. The last known fix, if any, gives a
					// position and altitude at once, without waiting for the listener.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, locationListener);
					Log.d("GPS", "GPS Enabled");
					if (lm != null) {
						// Se ho un valore posizionale chiesto dal Sensore

						diretto = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (diretto != null) {
							latitudine = diretto.getLatitude();
							longitudine = diretto.getLongitude();

							Uty.altitudine_gps = (int) diretto.getAltitude();
							DatiAltitudine.setAltitudineGpsEllissoide(diretto.getAltitude());
							SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));
						}

					}
				}
				// Network location is tried only when GPS gave no last known fix. Without fine
				// permission it requests it and returns null, and the flow continues in
				// onRequestPermissionsResult.
				if (isNetworkEnabled && (diretto == null)) {

					if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, ACCESS_FINE_LOCATION);
						return null;
					}
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5, locationListener);
					Log.d("Network", "Network Enabled");
					if (lm != null) {
						diretto = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (diretto != null) {
							latitudine = diretto.getLatitude();
							longitudine = diretto.getLongitude();
							SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));
						}
					}
				}

				// With no network and still no altitude, the widget value is used if positive;
				// otherwise the GPS altitude is copied into DatiAltitudine.AltitudineCache.
				if (!isNetworkEnabled) {
					// Se usando il GPS non riesco a ricevere un dato,
					// controllo se ho un valore di altitudine nelle
					// impostazioni
					if (Uty.altitudine == -100) {
						// Preso da WIDGET
						float altini = CaricaImpostazioniFloat("AltitudineService");
						if (altini > 0) {
							Uty.altitudine = (int) altini;
						} else {
							// Uso l'altitudine GPS come cache e salvo
							// l'altitudine corrente.
							DatiAltitudine.AltitudineCache = Uty.altitudine_gps;
							SalvaImpostazioniFloat("Setting_AltitudineAutoValue", Uty.altitudine);
						}
					}
				}
			}

			// Se Uty restituisce un'altitudine valida la imposto come valore
			// di altitudine.
			int altitudine = Uty.getAltitudine(null);

			// Imposto il valore geolocalizzato
			if (altitudine > (-1000)) {
				// The geolocated altitude replaces the current one only when it is above -1000.
				Uty.altitudine = altitudine;
			}

			// Imposto la mia correzione
			Uty.CorrezioneEGM96 = Uty.egm96Value(latitudine, longitudine);
			Uty.isCorrezioneEGM96Fatta = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return diretto;
	}

	/**
	 * Checks only whether a GPS provider exists, enabled or not, and mirrors the answer in
	 * isSensoreGpsEnabled; a missing manager or provider list gives false.
	 */
	public boolean hasGPSDevice(Context context) {

		isSensoreGpsEnabled = false;
		final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (mgr == null)
			return false;
		final List<String> providers = mgr.getAllProviders();
		if (providers == null)
			return false;

		if (providers.contains(LocationManager.GPS_PROVIDER)) {

			isSensoreGpsEnabled = true;
		}
		return providers.contains(LocationManager.GPS_PROVIDER);
	}

	private void buildAlertMessageNoGps() {
		// The dialog cannot be cancelled: Yes opens the system location settings, and No just
		// closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setMessage(getString(R.string.GpsDisabilitato)).setCancelable(false).setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	// QUESTE FUNZIONI SERVONO PER L'AVVIO DELLA RICERCA DEL MIO CURRENT
	// LOCATION
	class MyLocationListener implements LocationListener {

		/**
		 * Each fix resets the no-change counter and records accuracy. A fix of 80 m or better
		 * updates position, EGM96 correction and saved position, and starts a weather download.
		 * Below 50 m it also sets the ellipsoid altitude. Fixes worse than 100 m raise
		 * ambientechiuso, while those between 80 and 100 m only update accuracy.
		 */
		@Override
		public void onLocationChanged(final Location loc) {

			// Elimino il contatore che indica la durata senza un cambio di
			// location
			secondiSenzaCambioLocation = 0;

			accuratezza = loc.getAccuracy();

			boolean isValidaPerAltitudine = true;
			// A fix with altitude, bearing and speed all zero is taken to carry no real altitude.
			if (loc.getAltitude() == 0 && loc.getBearing() == 0 && loc.getSpeed() == 0) {
				isValidaPerAltitudine = false;
			}

			// Se limito la ricerca ai metri richiesti.
			if (accuratezza <= 80) {

				latitudine = loc.getLatitude();
				longitudine = loc.getLongitude();

				// -------------------------AGGIUNTO EGM96
				// ------------------------------------
				Uty.CorrezioneEGM96 = Uty.egm96Value(loc.getLatitude(), loc.getLongitude());
				Uty.isCorrezioneEGM96Fatta = true;

				// accuratezza ottima imposto l'altitudine gps rispetto
				// all'ellissoide
				if (accuratezza < 50 && isValidaPerAltitudine) {
					DatiAltitudine.setAltitudineGpsEllissoide(loc.getAltitude());
				}
				SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));

				Uty.ThreadScaricamentoMeteo(null, latitudine + "", longitudine + "");

				ambientechiuso = 0;
			}

			if (accuratezza > 100) {
				ambientechiuso++;
			}

		}

		@Override
		public void onProviderDisabled(final String provider) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}

	}

	void setupGps() {

		// Request location updates
		if (!requestLocationPermission(contesto)) {
			// Returns quietly without permission; onRequestPermissionsResult calls this again once
			// access is granted.
			return;
		}

		// The listener must exist before getLocation, which registers it with the location
		// manager. The earlier one is removed first.
		CloseGps();
		locationListener = new MyLocationListener();

		getLocation();
	}

	/**
	 * Updates are removed only while fine permission is held; any exception is ignored so teardown
	 * always carries on.
	 */
	public void CloseGps() {
		try {
			if (locationListener != null) {
				if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					LocationManager locationManager = (LocationManager) contesto.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null)
						locationManager.removeUpdates(locationListener);
					lm = null;
				}
			}
		} catch (Exception e) {
		}
	}

	// Questa Verifica di avere i permessi per l'utilizzo del GPS
	private boolean requestLocationPermission(Context contesto) {
		// Returns true only with coarse and fine granted and, on Android 10 and above, background
		// granted or already asked once in this process. Example: the first call on Android 12
		// without background asks for it and returns false. A refusal then reaches
		// onRequestPermissionsResult, which calls setupGps, and this time the counter is 1, so the
		// result is true. Without coarse or fine it asks for fine plus background and returns
		// false.
		if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			int CHECKBackLocation = ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			boolean hasBackgroundLocation = (CHECKBackLocation == PackageManager.PERMISSION_GRANTED);

			// Chiedo il permesso in background una sola volta
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocation && contaGPSBackgroundRequest <= 0) {
				contaGPSBackgroundRequest++;
				String[] perms = { Manifest.permission.ACCESS_BACKGROUND_LOCATION };
				requestPermissions(perms, REQUEST_CODE_PERMISSIONS);
				return false;
			}

			return true;
		} else {
			String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };
			requestPermissions(perms, REQUEST_CODE_PERMISSIONS);

			return false;
		}
	}

	/**
	 * 
	 * @param frequenza
	 *            in Secondi
	 */
	public void AvviaTimer(int frequenza) {

		// A cancelled Timer cannot be rescheduled, so FermaTimer nulls it and a fresh one is built
		// here. The first tick runs at once, then one every frequenza seconds at a fixed rate.
		if (mTimer != null) {
			if (isDebug) {
				Log.e("ALTIMETRO", "TIMER GIA' ATTIVO NON AVVIO UN SECONDO TIMER!!!!!!!!!!!!!!!!");
			}
		} else {
			// re-schedule timer here
			// otherwise, IllegalStateException of
			// "TimerTask is scheduled already"
			// will be thrown
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, frequenza * 1000);

			// Tengo un contatore della quantità di volte che ho avviato il
			// timer
			nVolteTimerAvviato++;
			if (isDebug) {
				Log.e("ALTIMETRO", "AVVIO TIMER volte=" + nVolteTimerAvviato);
			}
		}
	}

	/**
	 * AvviaSensore();
	 */
	public void AvviaSensore() {
		// A sensor whose name has 3 characters or fewer counts as absent, so the tick takes
		// pressure from Uty; the registration result is only logged.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		if (mPressure != null && mPressure.getName().length() > 3) {
			isPressioneSensoreEnabled = true;
		} else {
			isPressioneSensoreEnabled = false;
		}

		// Register this class as a listener for the pressure sensor
		boolean registrato = mSensorManager.registerListener(this, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
		Log.e("Home.java", "AvviaSensore: sensore=" + (mPressure == null ? "null" : mPressure.getName()) + " registrato=" + registrato);
	}

	/**
	 * FUNZIONE CHE BLOCCA L'APERTURA DI 2 ANIMAZIONI SOVRAPPOSTE.
	 */

	public void Ruota(double pressione) {
		// Pressure and altitude are saved before the nonAnimare check, so they are stored even
		// while the tutorial blocks animation.
		double numericValue = pressione;

		SalvaImpostazioni("UltimaPressioneRilevata", pressione + "");
		SalvaImpostazioniFloat("AltitudineService", Uty.altitudine);

		if (nonAnimare) {
			return;
		}

		// A running animation younger than secAnimazione + 4500 ms blocks this call and marks it
		// for repeat; its onAnimationEnd then sets AggiornaLancetta so a later tick retries. Age
		// counts from creation, including the 2500 ms start delay: for 7000 ms the window is 11500
		// ms against 9500 ms of delay plus run. Older animations are treated as stuck and dropped.
		if (newAnimation != null) {
			if (!newAnimation.hasEnded()) {
				// Solo se è su una nuova animazione lunga.

				long secondiBloccaggio = System.currentTimeMillis() - tempoAvvioAnimazione;

				if (secondiBloccaggio < (secAnimazione + 4500)) {
					Log.e("Home.java", "NON RUOTO PERCHE' ANIMAZIONE E' IN CORSO");
					daRipetereAnimazione = true;
					return;
				} else {
					Log.e("Home.java", "animazione bloccata da " + secondiBloccaggio + " ms: la ignoro");
					newAnimation = null;
				}
			}
		}

		// -100 is the no-reading sentinel, so nothing is drawn for it.
		if (numericValue != (-100)) {
			TempoAnimazione = 13;

			Log.e("Home.java", "RUOTO LANCETTA (idSkin=" + idSkin + ")");

			float angolo = angoloPerPressione(numericValue);

			if ((Math.abs(ultimoangolo - angolo) > 5)) {
				tanim = 1;
			}

			final ImageView lancetta = findViewById(R.id.imageViewLancetta);

			// Changes under 5 degrees finish in 10 ms, larger ones sweep for 7000 ms. On the
			// default skin, 1013 to 1015 is 9°, so it sweeps slowly.
			if (Math.abs(ultimoangolo - angolo) < 5) {
				secAnimazione = 10;
			} else {
				secAnimazione = 7000;
			}

			// Rotates about the image centre, starting from the last target angle; fill-after
			// keeps the needle where the animation ends.
			newAnimation = new RotateAnimation(ultimoangolo, angolo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			tempoAvvioAnimazione = System.currentTimeMillis();

			newAnimation.setDuration(secAnimazione);
			newAnimation.setFillEnabled(true);
			newAnimation.setFillAfter(true);

			newAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					Log.e("Home.java", "Animazione START");

					isAnimazioneInCorso = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Alla prima animazione anticipa il controllo dell'interstiziale
					if (CaricaImpostazioniFloat("ValEsecuzioni") >= nVolteInizialiNoInterstiziale) {

						// After the first animation, with a stored count of at least 5, the
						// interstitial countdown is cut to 2, so VisualizzaInterstiziale runs
						// about two ticks later. ControlloAdvVeloceFatto is static, so this
						// happens once per process.
						if (!ControlloAdvVeloceFatto) {

							LoadInterstiziale_timer = 2;

							ControlloAdvVeloceFatto = true;
						}
					}

					Log.e("Home.java", "Animazione END");
					isAnimazioneInCorso = false;
					// Ripete l'animazione se una recente e' stata bloccata

					if (daRipetereAnimazione) {
						Log.e("Home.java", "RIPETERE ANIMAZIONE");
						daRipetereAnimazione = false;
						AggiornaLancetta = true;
					}

				}
			});

			// Avvia l'animazione
			final Handler handler = new Handler();
			// Starts 2500 ms later on the main thread; ultimoangolo is updated just below, before
			// the animation has begun.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.e("Home.java", "Animazione Avvio fra 1 secondo");
					lancetta.startAnimation(newAnimation);
				}
			}, 2500);

			TextView tvMESSNEW = findViewById(R.id.TWLabPressione);
			tvMESSNEW.setText(Uty.PressioneFormat(pressione));

			ultimoangolo = angolo;
		}
	}

	/**
	 * Manual mode replaces the argument with ManualSettingValue. It uses the same formulas as
	 * angoloPerPressione, but draws on imageViewLancettaMax_inhg for skins 1 to 3 and on
	 * ImageViewLancettaMax otherwise. An angle equal to angolo_max_old returns early; otherwise a
	 * 10 ms rotation from 0 sets the needle, held by fill-after.
	 */
	public void RuotaMax(double pressioneMax) {
		if (CaricaImpostazioni("StoricoAutomatico").equals("NO")) {
			pressioneMax = CaricaImpostazioniFloat("ManualSettingValue");
		}

		float angolo = 0;
		ImageView lancettaMax = findViewById(R.id.ImageViewLancettaMax);

		if (idSkin == 1)

		{
			angolo = ((float) Uty.PressioneInFormatoCorrente(pressioneMax, "inHg") - 29.50f) * 79.55f;

			lancettaMax = findViewById(R.id.imageViewLancettaMax_inhg);
		} else if (idSkin == 2) {
			angolo = ((float) pressioneMax - 1000) * 1.91489f;
			lancettaMax = findViewById(R.id.imageViewLancettaMax_inhg);

		} else if (idSkin == 3) {
			angolo = ((float) pressioneMax - 1000) * 2.093f;
			lancettaMax = findViewById(R.id.imageViewLancettaMax_inhg);

		} else {
			angolo = ((float) pressioneMax - 1010) * 4.50f;
		}

		if (angolo_max_old == angolo) {
			return;
		}
		angolo_max_old = angolo;

		RotateAnimation ra = new RotateAnimation(0, angolo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		ra.setDuration(10);
		ra.setFillEnabled(true);
		ra.setFillAfter(true);
		lancettaMax.startAnimation(ra);

	}

	/*************************************************************************************
	 * AZIONI DA EFFETTUARE AL CAMBIAMENTO DATI
	 ***************************************************************************************/
	public void AggiornaIcone() {

		// The keep-screen-on flag is re-applied on every refresh, following SempreAttivo.
		if (SempreAttivo) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Gestisce l'aggiornamento della grafica disegnata
		int idImagediElemento = Uty.getIDImageResourcesMeteo();
		LinearLayout LL_Loading = findViewById(R.id.LL_Loading);

		ImageView im = findViewById(R.id.imgMeteo);
		if (Uty.isMeteoOK) {
			LL_Loading.setVisibility(View.GONE);
			im.setVisibility(View.VISIBLE);
		} else {
			LL_Loading.setVisibility(View.VISIBLE);
			im.setVisibility(View.INVISIBLE);
			// The tick sets this counter to 0 just before calling here, so 27 brings the next
			// refresh 3 ticks later instead of 30 while weather is missing.
			contasecondi_AggiornaIcone = 27;
		}

		im.setImageResource(idImagediElemento);

		TextView tvMESSNEW = findViewById(R.id.TWTemperature);
		tvMESSNEW.setText(Uty.getTemperatura());

		TextView tvMESSNEW2 = findViewById(R.id.TWUmidita);
		tvMESSNEW2.setText(Uty.getUmidita());

		if (pressure_value != (-100)) {
			((TextView) findViewById(R.id.TWLabPressione)).setText(Uty.PressioneFormat(pressure_value));

		}

		// Cambio Skin o aggiorno la lancetta alla prima attivazione
		int oldIdSkin = idSkin;

		// The skin is re-read on each refresh, so a change made in settings shows on the next one.
		// With a known pressure, a skin change jumps the needle without animation through
		// ImpostaLancettaSubito.
		int nuovoIDSkin = Uty.getIdSkin();

		idSkin = nuovoIDSkin;

		if (idSkin == 1)

		{
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.baseinhg);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta_inhg);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_vuota);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_max_inhg);
		} else if (idSkin == 2)

		{
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.base_skin3);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta_skin3);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_vuota);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_skin3_oro);
		} else if (idSkin == 3)

		{
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.base_skin4);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta_skin4);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_vuota);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_skin4_oro);
		} else {
			((ImageView) findViewById(R.id.imageViewBase)).setImageResource(R.drawable.base);
			((ImageView) findViewById(R.id.imageViewLancetta)).setImageResource(R.drawable.lancetta);
			((ImageView) findViewById(R.id.ImageViewLancettaMax)).setImageResource(R.drawable.lancetta_max);
			((ImageView) findViewById(R.id.imageViewLancettaMax_inhg)).setImageResource(R.drawable.lancetta_vuota);
		}

		// Se è cambiata la skin e ho un valore di pressione, aggiorno subito
		// le lancette
		if (idSkin != oldIdSkin && pressure_value != -100) {
			ImpostaLancettaSubito(pressure_value);

			if (pressioneOld > 500) {
				RuotaMax(pressioneOld);
			}
		}

		// Cambia l'icona della mappa
		ImageView imgMap = findViewById(R.id.imgMap);

		// The map icon is lit under the same rule the map button uses.
		if (latitudine != -1 && (longitudine != -1) && accuratezza < 100) {
			imgMap.setImageResource(R.drawable.mappa);
		} else {
			imgMap.setImageResource(R.drawable.mappa_off);
		}
	}

	// ********CODICE PER SHARED PREFERENCES

	public static String CaricaImpostazioni(String chiave) {
		// A missing key or any exception, for example before contesto is set, gives the empty
		// string, so callers can call equals on the result without a null check.
		String dato = "";
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
			dato = prefs.getString(chiave, "");
		} catch (Exception ex) {

		}

		return dato;
	}

	public static void SalvaImpostazioni(String chiave, String valore) {
		// commit writes synchronously on the calling thread; its boolean result and any exception
		// are ignored.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(chiave, valore);
			editor.commit();
		} catch (Exception ex) {

		}
	}

	/**
	 * Float counterpart of SalvaImpostazioni, with the same synchronous commit and ignored errors.
	 */
	public static void SalvaImpostazioniFloat(String chiave, float valore) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(chiave, valore);
			editor.commit();
		} catch (Exception ex) {

		}
	}

	/**
	 * Missing keys and errors give 0, which callers read as "never set", for example ValEsecuzioni
	 * on the first launch.
	 */
	public static float CaricaImpostazioniFloat(String chiave) {
		float dato = 0;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contesto);
			dato = prefs.getFloat(chiave, 0);

		} catch (Exception ex) {

		}

		return dato;
	}

	/*
	 * ----------------FINE FUNZIONI DI CARICAMENTO E SALVATAGGIO--------------
	 */

	private <T extends View> T findViewById(int id) {
		// Searches the stored root view, which is null outside onViewCreated to onDestroyView, so
		// calls are only valid in that span.
		return view.findViewById(id);
	}

	/**
	 * These helpers forward to requireContext or requireActivity, which throw when the fragment is
	 * not attached.
	 */
	private Context getApplicationContext() {
		return requireContext().getApplicationContext();
	}

	private Context getBaseContext() {
		return requireContext();
	}

	private File getExternalFilesDir(String type) {
		return requireContext().getExternalFilesDir(type);
	}

	private PackageManager getPackageManager() {
		return requireContext().getPackageManager();
	}

	private Object getSystemService(String name) {
		return requireActivity().getSystemService(name);
	}

	private Window getWindow() {

		return requireActivity().getWindow();
	}

	private WindowManager getWindowManager() {
		return requireActivity().getWindowManager();
	}

	// Sensori
	@Override
	public void onSensorChanged(SensorEvent event) {

		// values[0] is the sensor pressure, converted to sea level when isPressioneSLM is set. The
		// first reading animates and clears isFirstAnimation, the same flag the tick uses, so only
		// one of them runs the first rotation.
		if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {
			isPressioneSensoreEnabled = true;

			pressure_value = event.values[0]; // ATMOSPHERIC PRESSURE

			if (isPressioneSLM) {
				pressure_value = Uty.PressioneSLM(pressure_value);
			}

			if (isFirstAnimation) {

				Ruota(pressure_value);

				isFirstAnimation = false;
			}

		} else {
			isPressioneSensoreEnabled = false;
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Mostra o nasconde il riquadro dell'allerta meteo in base all'esito.
	 */
	public void AggiornaVistaAllerta(final AllerteMeteo.Esito esito) {
		// Hides the box when there is no view, no result, type 0 or alerts are off; otherwise it
		// fills icon, source, title and detail from AllerteMeteo.
		if (view == null) {
			return;
		}
		LinearLayout ll = findViewById(R.id.LLAllerta);
		if (ll == null) {
			return;
		}
		if (esito == null || esito.tipo == 0 || !AllerteMeteo.isAttivo(contesto)) {
			ll.setVisibility(View.GONE);
			return;
		}

		ImageView icona = findViewById(R.id.imgAllerta);
		TextView titolo = findViewById(R.id.TWAllertaTitolo);
		TextView dettaglio = findViewById(R.id.TWAllertaDettaglio);

		icona.setImageResource(AllerteMeteo.icona(esito));
		TextView fonte = findViewById(R.id.TWAllertaFonte);
		if (fonte != null) {
			fonte.setText(AllerteMeteo.fonte(contesto, esito));
		}
		titolo.setText(AllerteMeteo.titolo(contesto, esito));
		dettaglio.setText(AllerteMeteo.dettaglio(contesto, esito));

		int colore;
		// Colours carry alpha DD: level 3 or more is red, 2 is orange, anything lower is yellow.
		if (esito.livello >= 3) {
			colore = 0xDDC62828;
		} else if (esito.livello == 2) {
			colore = 0xDDE65100;
		} else {
			colore = 0xDDF9A825;
		}
		Drawable shape = ContextCompat.getDrawable(contesto, R.drawable.sfondo_allerta);
		if (shape != null) {
			// mutate gives this view its own drawable state, so the recolouring does not tint
			// other users of sfondo_allerta.
			Drawable wrapped = shape.mutate();
			if (wrapped instanceof GradientDrawable) {
				((GradientDrawable) wrapped).setColor(colore);
			}
			ll.setBackground(wrapped);
		}
		// Tapping opens the alert source URL; a failure, such as no app to handle it, is ignored.
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AllerteMeteo.urlFonte(esito))));
				} catch (Exception ignored) {
				}
			}
		});
		ll.setVisibility(View.VISIBLE);
	}

	/**
	 * Aggiorna subito la vista con l'ultimo esito salvato e, se le allerte sono
	 * attive, avvia il controllo in un thread separato.
	 */
	public void ControllaAllerteMeteo() {
		// Shows the saved result at once. Then, if alerts are on and no check is running,
		// AllerteMeteo.controlla runs on a new thread. Its result is posted to the main looper,
		// which clears the busy flag and shows the new result, or the saved one on failure; a
		// destroyed view skips the update.
		if (view == null) {
			return;
		}
		AggiornaVistaAllerta(AllerteMeteo.esitoSalvato(contesto));
		if (!AllerteMeteo.isAttivo(contesto) || isControlloAllerteInCorso) {
			return;
		}
		isControlloAllerteInCorso = true;
		final Context c = contesto.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				AllerteMeteo.Esito esito = null;
				try {
					esito = AllerteMeteo.controlla(c);
				} catch (Exception ex) {
					Log.e("Home.java", "ControllaAllerteMeteo: " + ex);
				}
				final AllerteMeteo.Esito esitoFinale = esito;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						isControlloAllerteInCorso = false;
						if (view == null) {
							return;
						}
						AggiornaVistaAllerta(esitoFinale == null ? AllerteMeteo.esitoSalvato(contesto) : esitoFinale);
					}
				});
			}
		}).start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// A grant result of 0 or above means granted, because PERMISSION_GRANTED is 0 and DENIED
		// is -1. Only the coarse and background entries are examined, and a coarse denial stops
		// the scan. A refused background still sets up GPS when fine is held.
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			boolean gpsPermessoOK = false;
			boolean backgroundOK = false;

			for (int a = 0; a < permissions.length; ++a) {

				if (permissions[a].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					if (grantResults[a] >= 0) {
						gpsPermessoOK = true;
					} else {
						break;
					}

				} else if (permissions[a].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					if (grantResults[a] >= 0) {
						gpsPermessoOK = true;
						backgroundOK = true;
					} else if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						gpsPermessoOK = true;
					}
				}

			}

			// Un permesso è stato concesso, quello GPS.
			if (gpsPermessoOK) {
				if (backgroundOK) {
					handleLocationUpdates();
				} else {
					handleForegroundLocationUpdates();
				}
			}

		} else if (requestCode == ACCESS_FINE_LOCATION) {
			// Fine-location request from the tick. A refusal restarts the 5-second countdown and
			// allows a new prompt; a grant sets -5 to stop the countdown and starts GPS.
			if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				timeCheckGpsPermission = 5;
				mascheraPermessoGpsInVisualizzazione = false;
			} else {
				timeCheckGpsPermission = -5;
				setupGps();
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
			// A camera grant takes the same path as the button when permission was already held.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				isScattaFotoAction = true;
				MostraInterstizialeCambioPagina();
			}
		} else if (requestCode == WRITE_EXTERNAL_STORAGE) {
			// A storage grant opens the map only if isOpenMap was set before the request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && isOpenMap) {
				isOpenMap = false;
				ImpostaCambioPagina(new MappaOsm(), "MAPPAOSM");
				MostraInterstizialeCambioPagina();
			}
		}
	}

	/**
	 * Sets the needle to the angle with a zero-length rotation and records it. Any pending or
	 * blocked animation is dropped so the next Ruota starts from here.
	 */
	private void ImpostaLancettaSubito(double pressione) {

		if (view == null) {
			return;
		}
		if (!Uty.isPressioneInRange((float) pressione)) {
			return;
		}

		float angolo = angoloPerPressione(pressione);

		ImageView lancetta = findViewById(R.id.imageViewLancetta);
		if (lancetta == null) {
			return;
		}
		RotateAnimation animazione = new RotateAnimation(angolo, angolo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		animazione.setDuration(0);
		animazione.setFillEnabled(true);
		animazione.setFillAfter(true);
		lancetta.startAnimation(animazione);
		ultimoangolo = angolo;

		newAnimation = null;
		daRipetereAnimazione = false;

	}

	/**
	 * Cancels and nulls the timer so AvviaTimer can build a new one; it does nothing when already
	 * stopped.
	 */
	public void FermaTimer() {
		try {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the protect-app panel only when the target activity resolves on this device; any error
	 * leaves it hidden.
	 */
	private void ifHuaweiAlert() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			if (isCallable(intent)) {
				((LinearLayout) findViewById(R.id.LayoutHuawei)).setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
		}
	}

	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * True only when this app's process is listed at foreground importance; a null list gives
	 * false.
	 */
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public void VisualizzaMascheraVoto() {
		((LinearLayout) findViewById(R.id.LayoutVota)).setVisibility(View.VISIBLE);
	}

	/**
	 * Builds bars from ServiceStorico, skipping indices below 24 minus the requested hours and
	 * values not above 0, with the array index as x. For 12 hours it skips indices 0 to 11 and
	 * keeps 12 to 23. Each value passes through Uty.PressioneInFormatoCorrente first.
	 */
	private ArrayList<BarEntry> getDataSet(int aOreDaImpostareOmbra) {
		String Storico = Home.CaricaImpostazioni("ServiceStorico");
		String parStr[] = null;
		ArrayList<BarEntry> valueSet = new ArrayList<>();
		if (Storico.contains("#")) {
			parStr = Storico.split("#");
		}

		// Calcolo la differenza tra 24 ore e quelle che abbiamo
		int differenza = 24 - aOreDaImpostareOmbra;

		if (parStr != null) {

			for (int a = 0; a < parStr.length; a++) {

				// Nascondo le ore precedenti a quelle richieste
				if (a < differenza) {
					continue;
				}

				double dato = Uty.PressioneInFormatoCorrente(Uty.ConvertToDouble(parStr[a]));

				// Inserisco solo i dati rilevati pieni
				if (dato > 0) {
					valueSet.add(new BarEntry(a, (float) dato));
				}

			}
		}

		return valueSet;
	}

	/**
	 * Axis labels by index: 0 is "24" and 23 is "1"; the formatter returns "-" for any index
	 * outside 0 to 23.
	 */
	final String[] quarters = new String[] { "24", "23", "22", "21", "20", "19", "18", "17", "16", "15", "14", "13", "12", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1" };
	IAxisValueFormatter formatter = new IAxisValueFormatter() {

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			try {
				return quarters[(int) value];
			} catch (Exception ex) {
				return "-";
			}
		}

	};

	// Carica il Grafico con la durata in ore predefinita (12 , 24)
	public void CaricaGrafico(int aOreDaImpostareOmbra) {

		// Rebuilds the chart on every call: a dark grey set without values, labels, legend or
		// description, animated along X over 1000 ms. The set's label names the hour count.
		BarChart chart = findViewById(R.id.graficoAndamentoHome);
		BarDataSet barDataSet1 = new BarDataSet(getDataSet(aOreDaImpostareOmbra), getResources().getText(R.string.AndamentoUltime) + " " + aOreDaImpostareOmbra + " " + getResources().getText(R.string.ore));

		barDataSet1.setColor(Color.DKGRAY);
		barDataSet1.setDrawValues(false);

		BarData barData = new BarData(barDataSet1);
		chart.setData(barData);

		XAxis xAxis = chart.getXAxis();
		xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
		xAxis.setValueFormatter(formatter);

		Description desc = new Description();
		desc.setText("");
		chart.setDescription(desc);

		chart.getAxisLeft().setDrawLabels(false);
		chart.getAxisRight().setDrawLabels(false);
		chart.getXAxis().setDrawLabels(false);
		chart.getLegend().setEnabled(false);
		chart.animateX(1000);

	}

	/****************************
	 * INTERSTIZIALI ADV
	 ************************************/

	private boolean InterstizialePronto() {
		// Reflects only the PrineRel instance; an exception reads as not ready.
		boolean pronto = false;
		try {
			if (INTERSTITIAL != null && INTERSTITIAL.isLoaded()) {
				pronto = true;
			}
		} catch (Exception ex) {
		}
		return pronto;
	}

	/**
	 * Richiamata ogni secondo: se occorre carica un interstiziale e sblocca
	 * una richiesta rimasta in sospeso troppo a lungo.
	 */
	private void MantieniInterstizialePronto() {

		// ogni 30 secondi carico l'interstitial se occorre.
		secondiDaUltimoTentativoCaricamento++;

		// Sblocca la richiesta se è in corso da troppo tempo
		if (isRichiestaCaricamentoInterstiziale) {

			secondiRichiestaInVolo++;
			if (secondiRichiestaInVolo > TIMEOUT_RICHIESTA_SEC) {

				isRichiestaCaricamentoInterstiziale = false;
			}

		}

		// Retries at most every 30 seconds, only for free users past the launch threshold, and
		// never while an ad is ready, loading or on screen.
		if (isFree && ValEsecuzioni >= nVolteInizialiNoInterstiziale && !InterstizialePronto() && !isRichiestaCaricamentoInterstiziale && !isInterstizialeOnDisplay
				&& secondiDaUltimoTentativoCaricamento >= SECONDI_FRA_TENTATIVI_CARICAMENTO) {
			CaricaInterstiziale(false, 2);
		}

	}

	/**
	 * Carica un interstiziale se l'utente è free e se non ne aveva già
	 * uno pronto.
	 * 
	 * @param displayInterstizialeImmediatamente
	 * @param provider
	 */
	public void CaricaInterstiziale(boolean displayInterstizialeImmediatamente, int provider) {
		// Returns early for paid users, when an ad is already ready, or while a load is pending.
		if (!isFree || InterstizialePronto() || isRichiestaCaricamentoInterstiziale) {
			return;
		}

		// Provider 0 uses Google Mobile Ads and keeps the ad in mInterstitialAd; provider 2 uses
		// PrineRel, which every call in this class passes.
		if (provider == 0) {

			AdRequest adRequest = new AdRequest.Builder().build();
			// The test unit is used when isBannerTest is set.
			String ADUNITID = isBannerTest ? "ca-app-pub-3940256099942544/1033173712" : "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

			InterstitialAd.load(contesto, ADUNITID, adRequest, new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					// The mInterstitialAd reference will be null until
					// an ad is loaded.
					mInterstitialAd = interstitialAd;
					Log.i("ContentValues", "onAdLoaded");

				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					// Handle the error
					Log.i("ContentValues", loadAdError.getMessage());
					mInterstitialAd = null;

				}
			});
		} else if (provider == 2) {

			// The previous PrineRel instance is destroyed before a new one replaces it.
			if (INTERSTITIAL != null) {
				INTERSTITIAL.destroy();
				INTERSTITIAL = null;
			}

			String ZONE_CODE = "YOUR_PRINEREL_INTERSTITIAL_ZONE_ID";
			isRichiestaCaricamentoInterstiziale = true;
			secondiRichiestaInVolo = 0;
			// Quando inizio la richiesta azzero i secondi trascorsi
			// dall'ultimo tentativo, in modo da lasciar passare 30 secondi
			// dal momento della richiesta.
			secondiDaUltimoTentativoCaricamento = 0;
			// The listener keeps the shared flags in step. onReady and onFail end the pending
			// load, while onShown and onDismiss bracket the on-screen state. onDismiss also
			// continues any staged page change.
			INTERSTITIAL = new PrineRelInterstitial(activity, ZONE_CODE, new PrineRelAdListener() {
				@Override
				public void onReady(String zoneID, int network) {
					isRichiestaCaricamentoInterstiziale = false;
				}

				@Override
				public void onStatusChanged(int status) {
				}

				@Override
				public void onShown(String id) {
					isInterstizialeOnDisplay = true;
					ultimoInterstizialeMostratoMs = System.currentTimeMillis();

					Log.e("Interstitial", "Visualizzazione interstiziale onShown()");
				}

				@Override
				public void onDismiss(String id) {
					isInterstizialeOnDisplay = false;
					NascondiMessaggioPrecaricamentoInterstiziale();

					// Se avevo mostrato un interstiziale prima di eseguire
					// un'azione, lancio l'azione dopo la chiusura.
					ProseguiCambioPagina();

				}

				@Override
				public void onFail(int code) {
					isRichiestaCaricamentoInterstiziale = false;
					Log.e("BAROMETRO", "Errore caricamento Interstiziale -> errorCode=" + code);
				}

				@Override
				public void onComplete(String id) {
				}

				@Override
				public void onClicked(String id) {
				}
			});

			// refreshAd(false) starts the load whose outcome the listener reports.
			INTERSTITIAL.refreshAd(false);
		}
	}

	/**
	 * Recreates the shared OPEN_ADS instance, destroying the previous one, and reloads after every
	 * dismissal so a fresh ad is loading again.
	 */
	public void CaricaInterstizialeOpenAds(int provider) {
		if (!isFree) {
			return;
		}

		if (OPEN_ADS != null) {
			OPEN_ADS.destroy();
		}

		OPEN_ADS = new PrineRelInterstitial(activity, "YOUR_PRINEREL_OPENADS_ZONE_ID", new PrineRelAdListener() {
			@Override
			public void onReady(String zoneID, int network) {
			}

			@Override
			public void onStatusChanged(int status) {
			}

			@Override
			public void onShown(String id) {
				Log.e("OPENADS", "Visualizzo onShow()");
				ultimoInterstizialeMostratoMs = System.currentTimeMillis();
			}

			@Override
			public void onDismiss(String id) {
				// Ricarico subito il prossimo
				CaricaInterstizialeOpenAds(2);
			}

			@Override
			public void onFail(int code) {
			}

			@Override
			public void onComplete(String id) {
			}

			@Override
			public void onClicked(String id) {
			}
		});

		OPEN_ADS.refreshAd(false);
	}

	/**
	 * Releases both ad instances and clears the load state; each release has its own try, so one
	 * failure does not skip the other.
	 */
	public void ScaricaInterstizialiPerAbbonamento() {
		try {
			if (INTERSTITIAL != null) {
				INTERSTITIAL.destroy();
				INTERSTITIAL = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (OPEN_ADS != null) {
				OPEN_ADS.destroy();
				OPEN_ADS = null;
			}
		} catch (Exception ex) {
		}
		mInterstitialAd = null;
		isRichiestaCaricamentoInterstiziale = false;
	}

	public void CaricaBannerNativoPrineRel() {
		MainPage main = mainPage();
		if (main != null) {
			main.CaricaBannerNativoPrineRel();
		}
	}

	/**
	 * Shows the ready ad only for free users with the app in the foreground. On success it marks
	 * the ad as on screen and stamps the time used by the two-minute spacing.
	 */
	public boolean displayInterstitial(int provider) {
		if (isDebug) {
			Log.e("BAROMETRO", "displayInterstitial()");
		}

		if (!isFree) {
			return false;
		}

		if (!isAppOnForeground(contesto)) {
			if (isDebug) {
				Log.e("BAROMETRO", "displayInterstitial() App non è in FOREGROUND NON MOSTRO NULLA");
			}
			return false;
		}

		boolean isVisualizzato = false;
		if (provider == 0) {

			if (mInterstitialAd != null) {
				mInterstitialAd.show(requireActivity());
				isVisualizzato = true;
			}

		} else if (provider == 2) {

			if (InterstizialePronto()) {
				Log.e("displayInterstitial", "INTERSTITIAL.show()");
				INTERSTITIAL.show();
				isVisualizzato = true;
			}

		}

		if (isVisualizzato) {
			isInterstizialeOnDisplay = true;
			ultimoInterstizialeMostratoMs = System.currentTimeMillis();
		}

		return isVisualizzato;
	}

	/**
	 * Prima di cambiare pagina prova a mostrare l'interstiziale; il cambio di
	 * pagina prosegue alla sua chiusura (onDismiss) oppure subito se non viene
	 * mostrato.
	 */
	public void MostraInterstizialeCambioPagina() {
		Log.e("BAROMETRO", "MostraInterstizialeCambioPagina()");

		// Se sono le prime 5 visualizzazioni dell'app NON DEVO MOSTRARE
		// INTERSTITIAL
		boolean isVisualizzatoInterstitial = false;
		try {
			// All five conditions must hold: free user, past the launch threshold, nothing on
			// screen, two minutes since the last ad, and an ad ready. Otherwise the page opens
			// straight away.
			if (isFree && ValEsecuzioni >= nVolteInizialiNoInterstiziale && !isInterstizialeOnDisplay
					&& System.currentTimeMillis() - ultimoInterstizialeMostratoMs >= INTERVALLO_MIN_CAMBIOPAGINA_MS
					&& InterstizialePronto()) {
				isVisualizzatoInterstitial = displayInterstitial(2);
			}
		} catch (Exception ex) {
		}

		if (isVisualizzatoInterstitial) {
			Log.e("BAROMETRO", "VISUALIZZO INTERSTIZIALE CAMBIO PAGINA");
			// A page-change ad restarts the timed countdown, so a timed ad does not follow right
			// behind it.
			LoadInterstiziale_timer = LoadInterstiziale_timer_default;
		} else {
			ProseguiCambioPagina();
		}

	}

	/**
	 * Mostra l'interstiziale in senso assoluto.
	 */
	public void VisualizzaInterstiziale() {
		// Hides the notice first, then applies the same checks as the page-change path.
		Log.e("Home", "VisualizzaInterstiziale()");
		NascondiMessaggioPrecaricamentoInterstiziale();
		if (!isFree) {
			return;
		}
		if (isInterstizialeOnDisplay) {
			return;
		}
		if (!InterstizialePronto()) {
			return;
		}
		if (System.currentTimeMillis() - ultimoInterstizialeMostratoMs < INTERVALLO_MIN_CAMBIOPAGINA_MS) {
			return;
		}

		displayInterstitial(2);
	}

	/****************************
	 * NATIVE AD FACEBOOK
	 ************************************/

	public void loadNativeAdFacebook() {
		// Loads a native ad and hands it to Exit.nativeAd once loaded; errors are only logged.
		if (!isFree) {
			return;
		}

		nativeAdFB = new NativeAd(contesto, "YOUR_FACEBOOK_PLACEMENT_ID");

		NativeAdListener nativeAdListener = new NativeAdListener() {
			@Override
			public void onMediaDownloaded(Ad ad) {
				Log.e("ContentValues", "Native ad finished downloading all assets.");
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				Log.e("ContentValues", "Native ad failed to load: " + adError.getErrorMessage());
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Log.e("ContentValues", "Native ad is loaded and ready to be displayed!");
				Exit.nativeAd = nativeAdFB;
			}

			@Override
			public void onAdClicked(Ad ad) {
				Log.e("ContentValues", "Native ad clicked!");
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				Log.e("ContentValues", "Native ad impression logged!");
			}
		};

		nativeAdFB.loadAd(nativeAdFB.buildLoadAdConfig().withAdListener(nativeAdListener).build());
	}

	/**
	 * Restituisce il nome della versione dell'app.
	 */
	public static String getVersionName() {
		// Empty when contesto is unset or the lookup fails; onViewCreated compares the result with
		// the stored VersioneAPP.
		String versionName = "";
		try {
			versionName = (contesto.getPackageManager().getPackageInfo(contesto.getPackageName(), 0)).versionName;
		} catch (Exception ex) {
		}
		return versionName;
	}

	private void AvviaDomandaPermessoGps() {
		String[] perms = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		requestPermissions(perms, ACCESS_FINE_LOCATION);
	}

	/**
	 * Always schedules the alert worker and refreshes alerts. Android 12 and above get an hourly
	 * WorkManager job. Older versions get a repeating alarm plus the background service, started
	 * as a foreground service from Android 8.
	 */
	private void AvviaWork() {
		final Intent ALTIMETROintent = new Intent(contesto, ServiceBackgroundNew.class);

		AllerteMeteo.pianificaWorker(contesto);
		ControllaAllerteMeteo();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Log.e("WORKER", "Avvio PeriodicWorkRequest  -AvviaWork da dentro HOME");

			// Avvia l'aggiornamento con frequenza di un'ora
			avviaWorkerOgniOra();
		} else {
			// L'allarme ripete il lavoro orario attraverso BarometroAlarmReicever
			scheduleAlarm();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Log.e("SERVICE FOREGROUND", "Avvio startForegroundService da dentro HOME");
				contesto.startForegroundService(ALTIMETROintent);
			} else {
				contesto.startService(ALTIMETROintent);
				Log.e("SERVICE", "Avvio startService da dentro HOME");
			}
		}
	}

	/**
	 * Cancelling by tag before enqueuing keeps a single hourly request, however often AvviaWork
	 * runs.
	 */
	private void avviaWorkerOgniOra() {

		// Creazione della PeriodicWorkRequest che richiama MyHourlyWorker ogni ora
		PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(MyHourlyWorker.class, 60, TimeUnit.MINUTES)
				.addTag("worker_ora")

				.build();

		// Scheduling del worker
		WorkManager workManager = WorkManager.getInstance(contesto);

		// Cancella eventuali richieste precedenti con lo stesso tag
		workManager.cancelAllWorkByTag("worker_ora");

		// Avvia la richiesta periodica
		workManager.enqueue(workRequest);
	}

	/**
	 * FLAG_UPDATE_CURRENT with the fixed request code yields the same PendingIntent each time, so
	 * calling this again replaces the earlier alarm instead of adding one. The inexact repeat lets
	 * the system batch wake-ups.
	 */
	public void scheduleAlarm() {

		// Construct an intent that will execute the AlarmReceiver
		Intent intent = new Intent(getApplicationContext(), BarometroAlarmReicever.class);
		// Create a PendingIntent to be triggered when the alarm goes off
		final PendingIntent pIntent = PendingIntent.getBroadcast(contesto, ACCESS_FINE_LOCATION, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Setup periodic alarm every 15 minutes from this point onwards
		long firstMillis = System.currentTimeMillis(); // first run of alarm is immediate
		int intervalMillis = 15 * 60 * 1000;

		AlarmManager alarm = (AlarmManager) contesto.getSystemService(Context.ALARM_SERVICE);

		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, intervalMillis, pIntent);
	}

}
