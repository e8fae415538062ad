/*
 * Runs the photo flow through MainPage. After location, geocoder and rain weather are ready, the
 * shoot button must start the cropper. A hand-built crop result pointing at a plain grey PNG is
 * sent back, and the displayed composite is checked pixel by pixel for the text rows in its bottom
 * band. The rain switch is toggled twice, then sharing is checked through the recorded MediaStore
 * insert and the chooser intent. Last, the activity is recreated to confirm the composite is still
 * shown. The MediaStore shadow matters because the grey checks only mean something if the real
 * crop file is decoded.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

// Foto: il ritaglio consegnato a Foto diventa la foto con luogo, temperatura, pressione e data;
// l'effetto pioggia si sovrappone e si toglie; la condivisione salva una copia in galleria.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GeocoderDiProva.class, FotoTest.MediaStoreDelDispositivo.class})
public class FotoTest
{
    // MediaStore del dispositivo: legge l'immagine dall'indirizzo (Robolectric da' un segnaposto)
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreDelDispositivo
    {
        /**
         * Replaces the static lookup so the bitmap comes from the URI's stream. The stream is
         * closed afterwards, and decodeStream returns null for data it cannot decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri indirizzo) throws IOException
        {
            try (InputStream in = resolver.openInputStream(indirizzo))
            {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    // 64 per channel can never pass the 150 white threshold of righeDiTesto, and any change to a
    // photo pixel shows up as inequality.
    private static final int GRIGIO = Color.rgb(64, 64, 64);

    @Test
    public void ritaglioCompostoConIDatiEffettoPioggiaCondivisioneEGalleria() throws Exception
    {
        sostituti.ServerSostituto.avvia();
        Context contesto = RuntimeEnvironment.getApplication();
        Prova.avviaWorkManager(contesto);
        PreferenceManager.getDefaultSharedPreferences(contesto).edit().putString("Tutorial", "OK")
                .putString("VersioneAPP", BuildConfig.VERSION_NAME).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // il GPS e' a Milano, dove il server sostituto da' pioggia
        LocationManager lm = (LocationManager) contesto.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location posizione = new Location(LocationManager.GPS_PROVIDER);
        posizione.setLatitude(45.46);
        posizione.setLongitude(9.19);
        posizione.setAccuracy(10);
        posizione.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(posizione);
        Address milano = new Address(Locale.ITALY);
        milano.setLocality("Milano");
        milano.setLatitude(45.46);
        milano.setLongitude(9.19);
        GeocoderDiProva.indirizzi.add(milano);

        ActivityController<MainPage> avvio = Robolectric.buildActivity(MainPage.class).setup();
        MainPage main = avvio.get();
        // The wait needs both the rain weather and a first pressure value. Values at or below -100
        // count as not yet set.
        assertTrue(Prova.attendi(() -> Uty.getMeteoString().equals("pioggia") && Home.pressure_value > -100, 40));

        // scatta: parte la fotocamera con il ritaglio
        main.findViewById(R.id.ButtScattaFoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded request is kept because its intent is passed back to receiveResult below,
        // which matches the result to that request.
        ShadowActivity.IntentForResult richiesta = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), richiesta.intent.getComponent().getClassName());

        // il ritaglio: una foto grigia 600x600
        File ritaglio = new File(contesto.getCacheDir(), "ritaglio.png");
        Bitmap grigia = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        grigia.eraseColor(GRIGIO);
        try (FileOutputStream out = new FileOutputStream(ritaglio))
        {
            grigia.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The second constructor argument, the crop file's URI, is the only real data; the other
        // fields are empty, null or zero.
        Intent esito = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, Uri.fromFile(ritaglio), null, new float[0], null, 0, null, 1));
        // Delivers the result as if the cropper had finished with RESULT_OK.
        shadowOf(main).receiveResult(richiesta.intent, Activity.RESULT_OK, esito);
        shadowOf(Looper.getMainLooper()).idle();

        Point schermo = new Point();
        main.getWindowManager().getDefaultDisplay().getSize(schermo);
        // The composite is expected to be square, with the screen width as its side.
        int lato = schermo.x;
        Bitmap foto = immagineMostrata(main);
        assertEquals(lato, foto.getWidth());
        assertEquals(lato, foto.getHeight());
        // barra in basso (ultimo terzo) divisa dalla linea bianca: sopra il luogo,
        // sotto a sinistra la temperatura, a destra pressione e data su due righe
        int barra = lato - (int) (lato - lato / 1.5f);
        int linea = lato - (lato - barra) / 2;
        assertTrue(righeDiTesto(foto, barra, linea - 3, 0, lato) >= 1);
        assertTrue(righeDiTesto(foto, linea + 3, lato, 0, lato / 2) >= 1);
        // The right half must show exactly two separate white runs, one for pressure and one for
        // date; merged or wrapped text changes the count.
        assertEquals(2, righeDiTesto(foto, linea + 3, lato, lato / 2, lato));
        // sopra la barra la foto resta com'era
        assertEquals(GRIGIO, foto.getPixel(lato / 2, lato / 4));

        // pioggia: l'effetto si sovrappone alla foto e si toglie
        assertEquals(View.VISIBLE, main.findViewById(R.id.LLOverlay).getVisibility());
        // Each click flips the switch. After two clicks the grey pixel must be back, so the effect
        // has to be removable, not left in the composite.
        main.findViewById(R.id.SWSovrapponiEffetto).performClick();
        assertNotEquals(GRIGIO, immagineMostrata(main).getPixel(lato / 2, lato / 4));
        main.findViewById(R.id.SWSovrapponiEffetto).performClick();
        assertEquals(GRIGIO, immagineMostrata(main).getPixel(lato / 2, lato / 4));

        // condividi: la copia va in galleria (MediaStore) e il chooser riceve il suo indirizzo
        ContentResolver resolver = contesto.getContentResolver();
        File galleria = new File(contesto.getCacheDir(), "galleria.jpg");
        // The URI the first insert is expected to get. Registering an output stream for it sends
        // the app's image write into galleria.jpg so it can be decoded below.
        Uri inGalleria = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(resolver).registerOutputStream(inGalleria, new FileOutputStream(galleria));
        main.findViewById(R.id.ButtShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The share path must finish without showing any toast.
        assertNull(ShadowToast.getLatestToast());
        ShadowContentResolver.InsertStatement inserito = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserito.getUri());
        assertEquals("image/jpeg", inserito.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Only the suffix is fixed; the start of the display name may vary.
        assertTrue(inserito.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("-Barometer.jpg"));
        try (InputStream in = new FileInputStream(galleria))
        {
            // Decoding the written file shows that a full-width image actually reached the gallery
            // stream.
            assertEquals(lato, BitmapFactory.decodeStream(in).getWidth());
        }

        // The chooser wraps the real send intent as EXTRA_INTENT, and that intent must carry the
        // gallery URI as its stream.
        Intent scelta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("image/jpeg", invio.getType());
        assertEquals(inGalleria, invio.getParcelableExtra(Intent.EXTRA_STREAM));

        // rotazione: la nuova schermata mostra la foto composta
        avvio.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() rebuilds the activity as on a configuration change. The new instance is read
        // through avvio.get(), because main now refers to the destroyed one.
        assertEquals(lato, immagineMostrata(avvio.get()).getWidth());
    }

    // The cast fails unless imgFoto currently holds a BitmapDrawable.
    private static Bitmap immagineMostrata(MainPage main)
    {
        ImageView img = main.findViewById(R.id.imgFoto);
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    // Righe di testo (bianco) separate fra loro nel riquadro dato
    private static int righeDiTesto(Bitmap b, int daY, int aY, int daX, int aX)
    {
        // Counts rising edges. A row is white if any pixel in [daX, aX) has all channels above
        // 150, and a line of text is counted when a white row follows a non-white one. Example:
        // rows non, white, white, non, white give 2. The bounds must lie inside the bitmap or
        // getPixel throws.
        int righe = 0;
        boolean prima = false;
        for (int y = daY; y < aY; y++)
        {
            boolean bianca = false;
            // The scan stops at the first white pixel, since one is enough to mark the row.
            for (int x = daX; x < aX && !bianca; x++)
            {
                int c = b.getPixel(x, y);
                bianca = Color.red(c) > 150 && Color.green(c) > 150 && Color.blue(c) > 150;
            }
            if (bianca && !prima) righe++;
            prima = bianca;
        }
        // Zero when the range is empty (daY >= aY) or holds no bright pixel.
        return righe;
    }
}
