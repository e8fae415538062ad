/*
 * Takes a square photo through the CanHub crop screen and turns it into a shareable weather card.
 * The card has an optional weather effect layer, a frame for the current weather, a translucent
 * dark band with a white line, and rows for place, temperature, pressure and date/time. The crop
 * result goes to CaricaImmagine, which resizes the photo and hands it to DisegnaSuImg.
 * DisegnaSuImg runs overlay, then drawTendina, then drawTextToBitmap; drawTendina must come first
 * because it sets the band geometry that text placement reads. Static fields carry the photo, the
 * finished card, screen size and context across view recreation, and sharing goes through
 * MediaStore or FileProvider depending on the Android version.
 */
package barometer.ffz.com.barometer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Foto extends Fragment {
    private View view;
    // immagine della fotocamera
    public static Bitmap immagine_foto;
    /**
     * Height in pixels of the dark band at the bottom of the card. drawTendina sets it and the
     * "luogo" placement reads it, so it is only valid after drawTendina has run on the current
     * image.
     */
    int altezzaPxBarraNera = 0;
    /**
     * Y coordinate of the white line inside the band, set by drawTendina; the temperature,
     * pressure and date/time rows are placed below it.
     */
    int posizioneLineaBianca = 0;
    int altezzaTesto1 = 0;
    /**
     * Height of the pressure row, set when that row is drawn and added to the date/time row's
     * baseline. When the pressure row is skipped, it keeps its previous value, which is 0 until a
     * pressure row has been drawn.
     */
    public static int altezza_pressione = 0;
    /**
     * Replaced by Uty.getOraData() in onViewCreated before any drawing, so this initial text only
     * matters if drawing ran before a view existed.
     */
    public static String dataOra = "21:23 Febbraio 10";
    /**
     * Last bitmap built for sharing. CaricaImmagine first sets it to the plain scaled photo, and
     * DisegnaSuImg then replaces it with the finished card. If drawing throws partway, the photo
     * without texts remains.
     */
    private static Bitmap bitmapShare = null;
    /**
     * Static application context set in onViewCreated (not the activity, which it would outlive).
     * The save, share and text-drawing helpers all read it instead of requireContext().
     */
    public static Context contesto;
    public static Uri fotoUri;

    private ActivityResultLauncher<CropImageContractOptions> cropImageLauncher;
    /**
     * Set once the camera has been launched, saved in onSaveInstanceState and restored in
     * onCreate, so a recreated fragment does not open the camera a second time.
     */
    private boolean fotocameraLanciata = false;

    /**
     * Flipped by the SWSovrapponiEffetto toggle and read in DisegnaSuImg. Being static, it keeps
     * its state across fragment instances.
     */
    private static boolean EffectOverlay = false; // Effetti: nevica, piove, nebbia, temporali
    // La dimensione dello schermo
    public static int screen_w = 0;
    /**
     * Both sizes are filled by getScreenSize before any image is resized.
     */
    public static int screen_h = 0;
    public static InterstitialAd interstitial;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.foto, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ripristina lo stato
        if (savedInstanceState != null) {
            // Restoring the flag here, before onViewCreated runs, is what makes the relaunch check
            // there see the saved value after a rotation.
            fotocameraLanciata = savedInstanceState.getBoolean("fotocameraLanciata", false);
        } else {
            // A fresh start (no saved state) clears the static photo left by an earlier instance,
            // so onViewCreated launches the camera instead of redrawing an old picture.
            immagine_foto = null;
        }

        // Inizializza il launcher per il crop
        cropImageLauncher = registerForActivityResult(
                new CropImageContract(),
                result -> {
                    if (result.isSuccessful()) {
                        Uri uriContent = result.getUriContent();
                        try {
                            // Decodes the full cropped image from the content URI the cropper
                            // returned.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                    requireContext().getContentResolver(), uriContent);
                            CaricaImmagine(bitmap);
                        } catch (IOException e) {
                            // A decode failure is only logged, and the screen stays without an
                            // image.
                            e.printStackTrace();
                        }
                    } else {
                        // On cancel or failure, the fragment is closed only when there is no
                        // earlier photo to keep showing.
                        if (immagine_foto == null) {
                            chiudi();
                        }
                    }
                }
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.view = view;
        // Taken each time the view is created, so after a rotation the stamp is refreshed too.
        dataOra = Uty.getOraData();

        // InizializzaEventi needs this.view, which is set just above. getScreenSize must run
        // before any CaricaImmagine call, because resizing uses screen_w and screen_h.
        InizializzaEventi();
        getScreenSize();

        // Set before the CaricaImmagine call below, because drawTextToBitmap and the save helpers
        // read it.
        contesto = requireContext().getApplicationContext();

        // Back press con OnBackPressedDispatcher
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi();
            }
        });

        // Se non è la prima volta che passi dopo una rotazione dello schermo, NON ri-apriamo la fotocamera
        if (savedInstanceState == null && !fotocameraLanciata) {
            fotocameraLanciata = true;
            apriFotocameraConCrop();
        } else if (immagine_foto != null) {
            // Dopo una rotazione la nuova view mostra la foto gia' scattata
            CaricaImmagine(immagine_foto);
        }
    }

    private void apriFotocameraConCrop() {
        CropImageOptions options = new CropImageOptions();
        // Camera only, no gallery, with the crop box locked to a 1:1 square.
        options.imageSourceIncludeCamera = true;
        options.imageSourceIncludeGallery = false;
        options.fixAspectRatio = false;
        options.fixAspectRatio = true;
        options.aspectRatioX = 1;
        options.aspectRatioY = 1;

        // A null image URI leaves the choice of source to the cropper, and the options above limit
        // it to the camera.
        CropImageContractOptions cropOptions = new CropImageContractOptions(null, options);
        cropImageLauncher.launch(cropOptions);
    }

    /**
     * Stores the unscaled photo, so every redraw (overlay toggle, rotation) starts from the
     * original rather than from an already drawn card.
     */
    private void CaricaImmagine(Bitmap immagine) {
        // Carico l'immagine
        immagine_foto = immagine;
        // Ridimensiono l'immagine
        try {
            // get_Resized_Bitmap takes height first, then width. Both screen fields hold the
            // display width, so on a 1080-pixel-wide screen the photo becomes 1080×1080.
            Bitmap immagineScalata = get_Resized_Bitmap(immagine, screen_h, screen_w);
            bitmapShare = immagineScalata;
            DisegnaSuImg(immagineScalata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void InizializzaEventi() {
        // Pulsante chiudi
        ImageView ButtClose = view.findViewById(R.id.imgBack);
        ButtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chiudi();
            }
        });
        // Pulsante per applicare effetto overlay
        ToggleButton SwOverlay = view.findViewById(R.id.SWSovrapponiEffetto);
        SwOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches redraw from the original photo; only the flag they set differs.
                if (SwOverlay.isChecked()) {
                    EffectOverlay = true;
                    CaricaImmagine(immagine_foto);
                } else {
                    EffectOverlay = false;
                    CaricaImmagine(immagine_foto);
                }
            }
        });
        // Pulsante condividi
        ImageView ButtShare = view.findViewById(R.id.ButtShare);
        ButtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the last composed card. With no photo yet this is null, and the
                // save/compress step fails into its error toast.
                CondividiFoto(bitmapShare);
            }
        });
    }

    /**
     * Modal dialog with a single OK button that only dismisses it.
     */
    public void Message(String Titolo, String DescMess) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
        dialog.setTitle(Titolo);
        dialog.setMessage(DescMess);
        dialog.setNegativeButton(getString(R.string.Ok), null);
        dialog.show();
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 and returns a URI to it, or null after showing a
     * toast on any failure. On Android 10+ it goes into the shared MediaStore under
     * Pictures/Barometer; before that it goes into the app's own external pictures directory
     * behind FileProvider. bMostraMessage controls the confirmation dialog: CR_Funzione passes
     * false so sharing stays silent.
     */
    public Uri SaveImageToGalleryNew(Bitmap myBitmap, boolean bMostraMessage) {
        try {
            Calendar data = Calendar.getInstance();
            // Name is year, month (1-based), day, "_", hour, minute, each without zero padding.
            // For example, month 3, day 7, hour 9 and minute 5 give "37_95" after the year.
            String currentDate0 = String.valueOf(data.get(Calendar.YEAR))
                    + (data.get(Calendar.MONTH) + 1)
                    + data.get(Calendar.DAY_OF_MONTH)
                    + "_"
                    + data.get(Calendar.HOUR_OF_DAY)
                    + data.get(Calendar.MINUTE);
            String currentDate = currentDate0 + "-Barometer.jpg";

            // Android 10+ (API 29+)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, currentDate);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH only exists from API 29, which is why this branch is gated on Q.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Barometer");

                ContentResolver resolver = contesto.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // A null insert becomes an IOException, so it ends in the same toast-and-null path
                // as any other failure.
                if (uri == null) {
                    throw new IOException("Impossibile creare URI MediaStore");
                }

                try (FileOutputStream fos = (FileOutputStream) resolver.openOutputStream(uri)) {
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }

                if (bMostraMessage) {
                    String sImmagineSalvata = getResources().getString(R.string.SalvaFotoDesc);
                    String sSalvaFoto = getResources().getString(R.string.SalvaFoto);
                    Message(sSalvaFoto, sImmagineSalvata);
                }

                return uri;
            } else {
                // Android 9 e precedenti → metodo classico
                File pictureFileDir = contesto.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (pictureFileDir == null) {
                    pictureFileDir = contesto.getExternalCacheDir(); // fallback
                }

                if (pictureFileDir == null) {
                    throw new IOException("Directory non disponibile");
                }

                File photoFile = new File(pictureFileDir, currentDate);

                try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }

                // getUriForFile throws if the authority or directory isn't configured for the
                // provider; that exception is caught below.
                Uri uri = FileProvider.getUriForFile(contesto,
                        contesto.getPackageName() + ".fileprovider", photoFile);

                if (bMostraMessage) {
                    String sSalvaFoto = getResources().getString(R.string.SalvaFoto);
                    String sImmagineSalvata = getResources().getString(R.string.SalvaFotoDesc);
                    Message(sSalvaFoto, sImmagineSalvata);
                }

                return uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(contesto, getString(R.string.ImmagineNonSalvata), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private void chiudi() {
        // Returns to the previous entry of the parent fragment manager's back stack.
        getParentFragmentManager().popBackStack();
    }

    // Funzione di condivisione della foto
    public void CondividiFoto(Bitmap myBitmap) {
        CR_Funzione(myBitmap);
    }

    // Salva l'immagine come JPG nella cartella cache esterna e ne restituisce l'URI del FileProvider
    private Uri SalvaBitmap(Bitmap myBitmap) throws IOException {
        File imagesDir = new File(contesto.getExternalCacheDir(), "req_images");
        if (!imagesDir.exists()) imagesDir.mkdirs();

        File imageFile = new File(imagesDir, "barometroPro" + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        }

        return FileProvider.getUriForFile(contesto, contesto.getPackageName() + ".fileprovider", imageFile);
    }

    //CondivideRepl
    public void CR_Funzione(Bitmap myBitmap) {
        try {
            Uri shareUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Usa MediaStore (Android 10+)
                shareUri = SaveImageToGalleryNew(myBitmap, false);
                // null: the save failed and has already shown its toast
                if (shareUri == null) return;
            } else {
                // Android <10: salva nella directory cache
                File imagesDir = new File(contesto.getExternalCacheDir(), "shared_images");
                if (!imagesDir.exists()) imagesDir.mkdirs();

                // The fixed name means only the most recent shared image is kept on disk.
                File imageFile = new File(imagesDir, "shared_image.jpg");
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }

                shareUri = FileProvider.getUriForFile(
                        contesto,
                        contesto.getPackageName() + ".fileprovider",
                        imageFile
                );
            }

            // Prepara l’intent di condivisione
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            // Lets the receiving app read the content or FileProvider URI without holding storage
            // permissions of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, getString(R.string.Condividi)));
        } catch (Exception e) {
            // Write, URI and chooser failures all end in the same error toast.
            e.printStackTrace();
            Toast.makeText(contesto, getString(R.string.ErroreCondivisione), Toast.LENGTH_SHORT).show();
        }
    }


    // Disegna i testi e icone sulla foto scattata
    public void DisegnaSuImg(Bitmap immagine) {
        // Builds the card in layers, each on a new bitmap. The effect layer goes on top of the
        // photo when enabled, then the weather frame, then the band and white line from
        // drawTendina, then the texts whose positions depend on that band. The result is shown in
        // imgFoto and stored for sharing.
        Bitmap bitImageSfondo = null;
        // Formatted before drawing starts, but only drawn when the pressure check below passes.
        String pressione = Uty.PressioneFormat(Home.pressure_value);
        BitmapFactory.Options opzioni = new BitmapFactory.Options();
        Bitmap bitImageEffetto = null;
        // Effetto sovrapposto (fiocchi di neve, neve ecc..)
        // Carico l'immagine per l'effetto, devo sapere il tipo: neve,pioggia o sole
        String sTempo = Uty.getMeteoString();
        // Only these four conditions have an effect image, so the overlay toggle is shown only for
        // them.
        boolean isEffetto = sTempo.equals("pioggia") || sTempo.equals("neve") || sTempo.equals("nebbia") || sTempo.equals("temporali");
        final LinearLayout LLround = view.findViewById(R.id.LLOverlay);
        if (!isEffetto)
            LLround.setVisibility(View.INVISIBLE);
        else
            LLround.setVisibility(View.VISIBLE);
        // Se scelto, applico l'overlay con l'effetto (pioggia, neve ecc..), solo se il tempo ne ha uno
        if (EffectOverlay && isEffetto) {
            // Snow is loaded first as the default; each of the four conditions then loads its own.
            bitImageEffetto = BitmapFactory.decodeResource(getResources(), R.drawable.snow, opzioni);
            bitImageEffetto = get_Resized_Bitmap(bitImageEffetto, screen_w, screen_w);
            if (sTempo.equals("pioggia")) {
                bitImageEffetto = BitmapFactory.decodeResource(getResources(), R.drawable.rain);
                bitImageEffetto = get_Resized_Bitmap(bitImageEffetto, screen_w, screen_w);
            } else if (sTempo.equals("neve")) {
                bitImageEffetto = BitmapFactory.decodeResource(getResources(), R.drawable.snow);
                bitImageEffetto = get_Resized_Bitmap(bitImageEffetto, screen_w, screen_w);
            } else if (sTempo.equals("nebbia")) {
                bitImageEffetto = BitmapFactory.decodeResource(getResources(), R.drawable.fog);
                bitImageEffetto = get_Resized_Bitmap(bitImageEffetto, screen_w, screen_w);
            } else if (sTempo.equals("temporali")) {
                bitImageEffetto = BitmapFactory.decodeResource(getResources(), R.drawable.storm);
                bitImageEffetto = get_Resized_Bitmap(bitImageEffetto, screen_w, screen_w);
            }
            // The effect is drawn at the top-left over the photo; both are screen_w square, so it
            // covers the whole photo.
            immagine = overlay(immagine, bitImageEffetto);
        }
        // Condizioni metereorlogiche, sfondo con pulsanti e icone
        if (sTempo.equals("sole")) {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_sole_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        } else if (sTempo.equals("nuvoloso")) {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_nuvoloso_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        } else if (sTempo.equals("pioggia")) {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_pioggia_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        } else if (sTempo.equals("neve")) {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_neve_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        } else if (sTempo.equals("nebbia")) {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_nebbia_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        } else if (sTempo.equals("temporali")) {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_temporali_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        } else {
            bitImageSfondo = BitmapFactory.decodeResource(getResources(), R.drawable.skin_variabile_new);
            bitImageSfondo = get_Resized_Bitmap(bitImageSfondo, screen_w, screen_w);
        }
        // Disegno la barra nera per i punti informazioni
        immagine = overlay(immagine, bitImageSfondo);
        // With false the band covers the bottom third. For a 1080-pixel image the band starts at
        // 720, altezzaPxBarraNera is 360, and the white line is at 900.
        Bitmap bImage = drawTendina(immagine, false);
        // Place name comes from the coordinates held in Home.
        String luogo = Uty.getLocationNameFromLatLong(contesto, Home.latitudine, Home.longitudine);
        bImage = drawTextToBitmap(contesto, bImage, luogo, "luogo");
        // Disegno la temperatura
        String temperatura = Uty.getTemperatura();
        bImage = drawTextToBitmap(contesto, bImage, temperatura, "temperatura");
        // Scrivo la pressione se presente
        if (Home.pressure_value > -100) {
            bImage = drawTextToBitmap(contesto, bImage, pressione, "pressione");
        }
        // data e ora
        bImage = drawTextToBitmap(contesto, bImage, dataOra, "dataOra");
        // Mostro l'immagine a schermo
        final ImageView imgfoto = view.findViewById(R.id.imgFoto);
        imgfoto.setImageBitmap(bImage);
        // Replaces the value set in CaricaImmagine with the finished card, so sharing sends
        // exactly what is on screen.
        bitmapShare = bImage;
    }

    // Faccio il crop automatico dell'immagine
    private Bitmap cropCenterSquare(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        int squareSize = Math.min(width, height);
        int x = (width - squareSize) / 2;
        int y = (height - squareSize) / 2;
        return Bitmap.createBitmap(original, x, y, squareSize, squareSize);
    }

    // Cerca la dimensione del testo che raggiunge la larghezza richiesta, al massimo maxSize
    private int determineMaxTextSize(String str, float maxWidth, int maxSize) {
        Paint paint = new Paint();
        int size = 0;
        do {
            size++;
            paint.setTextSize(size);
        } while (paint.measureText(str) < maxWidth);
        if (size > maxSize) {
            return maxSize;
        }
        return size;
    }

    /**
     * Both fields are set from the display width (size.x), so the photo and frames are resized to
     * width×width. A 1080×2340 display gives 1080 and 1080.
     */
    public void getScreenSize() {
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_w = size.x;
        screen_h = size.x;
    }

    /**
     * Sets the paint's text size so the text spans 85% of desiredWidth, and returns the resulting
     * text height plus 10%. Text shorter than 18 characters is padded with "-" for measurement
     * only, because the caller draws its own unpadded string; this stops short strings from
     * growing huge. Any exception gives the fallback height 30.
     */
    private static int setTextSizeForWidth(Paint paint, float desiredWidth,
                                           String text) {
        try {
// Pick a reasonably large value for the test.
// Scrivo almeno n-caratteri se me ne è passato uno inferiore
            if (text.length() < 18) {
                int mancanti = 18 - text.length();
                for (int i = 1; i <= mancanti; i++) {
                    text = text + "-";
                }

            }
            // Leaves a 15% margin: 1080 becomes 918.
            desiredWidth = desiredWidth - ((15 * desiredWidth) / 100);
            final float testTextSize = 48f;
            paint.setTextSize(testTextSize);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
// Calculate the desired size as a proportion of our testTextSize.
            float desiredTextSize = testTextSize * desiredWidth / bounds.width();
// Set the paint for that size.
            paint.setTextSize(desiredTextSize);
            Rect bounds2 = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds2);
            int altezzaBitmap = bounds2.height();
            // Integer arithmetic truncates: a height of 75 gives 7, so the method returns 82.
            int altezza_rientro = (bounds2.height() * 10) / 100;
            return (altezzaBitmap + altezza_rientro);
        } catch (Exception e) {
            return 30;
        }
    }

    public Bitmap drawTendina(Bitmap myBitmap, boolean bImageSquare) {
        // The input may be immutable (decoded or created bitmaps), so drawing happens on a mutable
        // copy, with ARGB_8888 when the config is unknown.
        Bitmap mutableBitmap = myBitmap.copy(
                myBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888
                        : myBitmap.getConfig(), true);
// Get the Canvas of the Bitmap
        Canvas canvas = new Canvas(mutableBitmap);
        // 1.5 puts the band over the bottom third; 1.3 would cover about the bottom 23%.
        float fattore1 = 1.5f;
        if (bImageSquare) {
            fattore1 = 1.3f;
        }
// Disegno il rettangolo nero o trasparente
        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at alpha 50 out of 255 darkens the band lightly, leaving the photo visible.
        myPaint.setARGB(50, 0, 0, 0);
        // Height minus the band's top edge. height/fattore1 is float division, so 1080 - 720 = 360
        // before the cast.
        altezzaPxBarraNera = (int) (mutableBitmap.getHeight() - (mutableBitmap.getHeight()) / fattore1);
        canvas.drawRect(0, mutableBitmap.getHeight() / fattore1, mutableBitmap.getWidth(),
                mutableBitmap.getHeight(), myPaint);
        // disegno la linea bianca
        myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        myPaint.setARGB(200, 255, 255, 255);
        // Halfway down the band, for example 1080 - 360/2 = 900. The line is inset 20 pixels from
        // each side.
        posizioneLineaBianca = mutableBitmap.getHeight() - altezzaPxBarraNera / 2;
        canvas.drawLine(20, posizioneLineaBianca,
                mutableBitmap.getWidth() - 20, posizioneLineaBianca, myPaint);
        return mutableBitmap;
    }

    /**
     * Scales width and height independently, so the aspect ratio is not kept. For example,
     * 3000×4000 to 1080×1080 uses scales 0.36 and 0.27. Filtering is off, so pixels are sampled
     * without smoothing.
     */
    public Bitmap get_Resized_Bitmap(Bitmap bmp, int newHeight, int newWidth) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
// CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
// RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
// "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bmp, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Draws one text row in white with a shadow on a mutable copy and returns the copy; null or
     * empty text returns the input unchanged. sTipo picks the size and position. "luogo",
     * "mitrovo" and unknown types use y as a distance from the bottom edge; the others use it as
     * the baseline directly. The font is loaded from assets on every call.
     */
    public Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap, String gText, String sTipo) {
        if ((gText == null) || (gText == "") || (gText.length() == 0)) {
            return bitmap;
        } else {
            gContext.getResources();
            Bitmap.Config bitmapConfig = bitmap.getConfig();
// set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
// resource bitmaps are imutable,
// so we need to convert it to mutable one
            Bitmap bitmapText = bitmap.copy(bitmapConfig, true);
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas canvas = new Canvas(bitmapText);
            Typeface geosansTypeface = Typeface.createFromAsset(
                    contesto.getAssets(), "fonts/geosans.ttf");
            int x = 40;
            int y = 100;
            paintText.setTypeface(geosansTypeface);
            // true: y è la coordinata diretta; false: y è misurata dal fondo dell'immagine
            boolean DaCentrareSuLarghezzaImmagine = true;
            if (sTipo == "luogo") {
                DaCentrareSuLarghezzaImmagine = false;
                if (gText != "NA") {
                    altezzaTesto1 = setTextSizeForWidth(paintText, bitmapText.getWidth(), gText);
                    // Baseline = height − (band − text height), which puts it one text height
                    // below the band's top edge. For height 1080, band 360 and text 82, that is
                    // 802, just under the band top at 720.
                    y = altezzaPxBarraNera - altezzaTesto1;
                } else {
                    // "NA" skips sizing, so the paint keeps its default text size and the text
                    // sits 100 pixels above the bottom.
                    y = 100;
                }
            } else if (sTipo == "mitrovo") {
                DaCentrareSuLarghezzaImmagine = false;
                x = 5;
                // Sized to a sixth of the width and drawn at the bottom-origin height − (height −
                // text height), which lands its baseline one text height from the top at x 5.
                int altezza_testo = setTextSizeForWidth(paintText, bitmapText.getWidth() / 6, gText);
                y = bitmapText.getHeight() - altezza_testo;
            } else if (sTipo == "temperatura") {
                int altezza_testo = setTextSizeForWidth(paintText, bitmapText.getWidth(), gText);
                y = posizioneLineaBianca + 5 + altezza_testo;
            } else if (sTipo == "pressione") {
                // Sized to about 43% of the width (width / 2.3) and drawn in the right half. The
                // height is kept in the static field so the date row can go below it.
                altezza_pressione = setTextSizeForWidth(paintText, bitmapText.getWidth() / 2.3f, gText);
                y = altezza_pressione + posizioneLineaBianca + 15;
                x = bitmapText.getWidth() / 2;
            } else if (sTipo == "dataOra") {
                int altezza_testo = setTextSizeForWidth(paintText, bitmapText.getWidth() / 2, gText);
                x = bitmapText.getWidth() / 2;
                // Right half, stacked under the pressure row with a further 20-pixel gap.
                y = altezza_testo + posizioneLineaBianca + 20 + altezza_pressione;
            } else {
                DaCentrareSuLarghezzaImmagine = false;
                // Unknown types are drawn 100 pixels above the bottom edge at x 40.
                y = 100;
            }

            paintText.setColor(Color.rgb(255, 255, 255));
            if (sTipo == "mitrovo") {
                paintText.setColor(Color.rgb(136, 136, 136));
            }
            int positionText = 0;
            // The thin black shadow keeps the white text readable over light parts of the photo.
            paintText.setShadowLayer(1f, 0f, 1f, Color.BLACK);
// get position of text's top left corner
            Rect bounds = new Rect();
            paintText.getTextBounds(gText, 0, gText.length(), bounds);
// draw text to the Canvas
            if (DaCentrareSuLarghezzaImmagine) {
                positionText = x;
                canvas.drawText(gText, positionText, y, paintText);
            } else {
                positionText = x;
                canvas.drawText(gText, positionText, bitmapText.getHeight() - y, paintText);
            }
            return bitmapText;
        }
    }

    /**
     * Returns a new bitmap the size and config of bmp1, with bmp1 drawn first and bmp2 on top from
     * the origin. Parts of bmp2 outside bmp1's bounds are clipped, and its transparent pixels let
     * bmp1 show through.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
                bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the flag after recreation, so the camera is not launched again.
        outState.putBoolean("fotocameraLanciata", fotocameraLanciata);
    }

    @Override
    public void onDestroyView() {
        // The views are gone at this point; clearing the field stops later code from reaching the
        // old layout through it.
        view = null;
        super.onDestroyView();
    }

    final static int WRITE_EXTERNAL_STORAGE = 992;
}
