/*
 * Hosts a web app in one WebView that may only load a fixed HTTPS test origin, serving its start
 * page and a few scripts from the APK and refusing other web requests. The page reaches native
 * features through the ObtanoBridge JavaScript interface and the file chooser. Each feature
 * answers later by calling a window.on... function with evaluateJavascript, and that call only
 * runs if the page defines the function. Camera, gallery and contact pickers return through
 * onActivityResult, keyed by request code, while pending capture URIs are kept in fields. Photo
 * decoding runs on worker threads, and their results are posted back to the UI thread.
 */
package nl.obtano.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The only origin the WebView loads; isTestUrl compares scheme, host and port against it, and
     * it is the start page when the launch intent carries no accepted project link.
     */
    private static final Uri TEST_ORIGIN = Uri.parse("https://obtano.example/");
    /**
     * Request codes that onActivityResult uses to tell the photo chooser, contact picker and IBAN
     * camera results apart.
     */
    private static final int PHOTO_REQUEST = 41;
    private static final int CONTACT_REQUEST = 42;
    private static final int IBAN_CAMERA_REQUEST = 43;
    /**
     * Bundle keys for the pending IBAN photo URI and the saved WebView state, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IBAN_URI = "obtano.ibanCameraUri";
    private static final String STATE_WEBVIEW = "obtano.test.webview";
    /**
     * One text recognizer shared by the IBAN and receipt flows; it is closed in onDestroy, so no
     * recognition should start after that.
     */
    private final TextRecognizer recognizer =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    private WebView web;
    /**
     * File chooser callback still waiting for an answer; a new chooser request answers the old one
     * with null first, and onActivityResult clears it.
     */
    private ValueCallback<Uri[]> photoCallback;
    /**
     * MediaStore entry created for a receipt camera capture; it is the result when the camera
     * returns no data, is deleted on cancel, and is reset after each photo result.
     */
    private Uri cameraPhotoUri;
    /**
     * Temporary IBAN capture file, set before the camera starts and kept in the instance state,
     * because the activity may be recreated while the camera app is in front.
     */
    private Uri ibanCameraPhotoUri;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        // JavaScript is needed for the page and the bridge; file and content URL access are off,
        // so the page gets local photos only through the native callbacks below.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient(){
            // Returning false lets the WebView load test-origin URLs itself; any other URL returns
            // true, so the WebView never navigates there. Of those, only a main-frame HTTPS link
            // without user info that came from a user gesture or targets one fixed host is handed
            // to an external app; the rest are dropped without notice.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (isTestUrl(url)) return false;
                if (request.isForMainFrame() && "https".equals(url.getScheme()) && url.getUserInfo() == null
                        && (request.hasGesture() || "wa.me".equals(url.getHost()))) {
                    // When no app can handle the link, a short toast tells the user instead of the
                    // exception escaping.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                    catch(ActivityNotFoundException ignored){ Toast.makeText(MainActivity.this, "Geen app beschikbaar om de link te openen.", Toast.LENGTH_SHORT).show(); }
                }
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Web requests outside the test origin are refused; known test-origin
                // assets are served from the APK.
                if (("https".equals(url.getScheme()) || "http".equals(url.getScheme())) && !isTestUrl(url)) {
                    // An empty 403 response is returned rather than null, because null would let
                    // the WebView fetch the resource from the network.
                    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                // Only GET requests are matched to packaged assets; other methods and unknown
                // paths return null, so the WebView performs those requests normally.
                if (isTestUrl(url) && "GET".equals(request.getMethod())) {
                    String asset = packagedAsset(url.getPath(), request.isForMainFrame());
                    if (asset != null) return openPackagedAsset(asset);
                }
                return null;
            }
            @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP authentication challenges are always cancelled, so no credential prompt is
                // shown.
                handler.cancel();
            }
        });

        web.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Outside the test page the chooser is answered with null at once; returning true
                // tells the WebView the request was handled.
                if (!isTestPage()) { callback.onReceiveValue(null); return true; }
                // A still pending callback is answered with null before it is replaced, so the
                // page is not left waiting on an earlier chooser.
                if (photoCallback!=null) photoCallback.onReceiveValue(null);
                photoCallback = callback;
                try {
                    // Without capture the gallery picker opens; with capture the camera is used
                    // when makeCameraIntent can create a MediaStore target, otherwise the picker
                    // opens as well.
                    if (!params.isCaptureEnabled()) { openPhotoPicker(params); return true; }
                    Intent capture = makeCameraIntent();
                    if (capture==null) openPhotoPicker(params); else startActivityForResult(capture, PHOTO_REQUEST);
                    return true;
                } catch(Exception error) {
                    // On any failure the callback is cleared and answered with null, and false
                    // tells the WebView no chooser was shown.
                    photoCallback = null;
                    callback.onReceiveValue(null);
                    return false;
                }
            }
        });
        web.addJavascriptInterface(new ObtanoBridge(), "ObtanoBridge");
        setContentView(web);
        // On recreation the pending IBAN URI and the WebView history are restored; when
        // restoreState succeeds the saved page is kept and no fresh URL is loaded.
        if (state != null) {
            String uri = state.getString(STATE_IBAN_URI);
            if (uri != null) ibanCameraPhotoUri = Uri.parse(uri);
            Bundle savedWebState = state.getBundle(STATE_WEBVIEW);
            if (savedWebState != null && web.restoreState(savedWebState) != null) return;
        }
        // A fresh start loads the project link from the launching intent when projectUrlFrom
        // accepts it, otherwise the test origin root.
        web.loadUrl(projectUrlFrom(getIntent()) != null ? projectUrlFrom(getIntent()) : TEST_ORIGIN.toString());
    }

    /** Maps a request path on the test origin to a bundled asset name, or null. */
    private static String packagedAsset(String path, boolean mainFrame) {
        // The start page is served only for main-frame loads of the root or index path; the four
        // script paths become asset names by dropping the leading slash, so the vendor qrcode
        // script opens the asset vendor/qrcode.js.
        if (mainFrame && ("/".equals(path) || "/index.html".equals(path))) return "index.html";
        if ("/vendor/qrcode.js".equals(path) || "/vendor/qrcode_UTF8.js".equals(path)
                || "/receipt-import.js".equals(path) || "/receipt-image.js".equals(path)) return path.substring(1);
        return null;
    }

    /**
     * Builds a 200 response from an APK asset, using text/html for .html names and text/javascript
     * otherwise, with caching disabled; if the asset cannot be opened, an empty 500 response is
     * returned.
     */
    private WebResourceResponse openPackagedAsset(String name) {
        try {
            String type = name.endsWith(".html") ? "text/html" : "text/javascript";
            return new WebResourceResponse(type, "UTF-8", 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), getAssets().open(name));
        } catch (IOException ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 500, "Internal Server Error",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * A URL matches when it is HTTPS, its host equals the origin host ignoring case, it has no
     * user info, and its port is absent or 443; a null URI never matches.
     */
    private static boolean isTestUrl(Uri uri) {
        return uri!=null && "https".equalsIgnoreCase(uri.getScheme()) && TEST_ORIGIN.getHost().equalsIgnoreCase(uri.getHost())
             && uri.getUserInfo()==null && (uri.getPort()==-1 || uri.getPort()==443);
    }
    /**
     * Checks the page currently shown, so native results reach the page only while the WebView is
     * still on the test origin.
     */
    private boolean isTestPage(){ return web!=null && web.getUrl()!=null && isTestUrl(Uri.parse(web.getUrl())); }

    /** Accepts only invite links or project links on the test origin. */
    private String projectUrlFrom(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // Invite links must match exactly: https, authority "obtano.example" with no port or user
        // info, path "/uitnodiging/" and no query.
        if (data != null && "https".equals(data.getScheme())
                && TEST_ORIGIN.getEncodedAuthority().equals(data.getEncodedAuthority())
                && "/uitnodiging/".equals(data.getPath()) && data.getEncodedQuery() == null) {
            String fragment = data.getEncodedFragment();
            // The fragment must be n with 12 lowercase hex digits, then join with 43 URL-safe
            // characters, then an optional claim=1. Splitting at the first & moves the n part into
            // the query and keeps the rest as the fragment, giving the origin root with query
            // n=<12 hex> and fragment join=<43 chars>&claim=1.
            if (fragment == null || !fragment.matches("n=[a-f0-9]{12}&join=[A-Za-z0-9_-]{43}(&claim=1)?")) return null;
            String[] parts = fragment.split("&", 2);
            return TEST_ORIGIN.buildUpon().encodedQuery(parts[0]).encodedFragment(parts[1]).build().toString();
        }
        // Other links are accepted only as a test-origin URL on the root path with an n query
        // parameter, and are then loaded unchanged; a null intent or missing data gives null.
        return isTestUrl(data) && "/".equals(data.getPath()) && data.getQueryParameter("n") != null ? data.toString() : null;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; only an accepted project link triggers
        // a load, and other intents leave the current page alone.
        setIntent(intent);
        String url = projectUrlFrom(intent);
        if (url != null && web != null) web.loadUrl(url);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        if (ibanCameraPhotoUri != null) state.putString(STATE_IBAN_URI, ibanCameraPhotoUri.toString());
        if (web != null) {
            Bundle webState = new Bundle();
            web.saveState(webState);
            state.putBundle(STATE_WEBVIEW, webState);
        }
        super.onSaveInstanceState(state);
    }

    private Intent makeIbanCameraIntent() throws IOException {
        // Returns null when app-specific external storage is unavailable or its Pictures folder
        // cannot be created, which captureIbanCard reports as camera unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) return null;
        if (!dir.exists() && !dir.mkdirs()) return null;
        File photo = File.createTempFile("obtano-iban-", ".jpg", dir);
        // The URI is stored in the field before the intent is returned, so the result handler and
        // the saved state can reach the file; the authority is the package name plus
        // .fileprovider.
        ibanCameraPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ibanCameraPhotoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private void recognizeIbanPhoto(Uri uri) {
        // Every outcome ends in the page's onIbanRecognized or onIbanError callback; a null URI
        // reports an error at once.
        if (uri == null) {
            notifyIbanError("De foto kon niet worden geopend. Vul het IBAN handmatig in.");
            return;
        }
        // Decoding and rotation run on a worker thread; the stream is opened three times, for
        // bounds, for EXIF orientation and for the real decode, because each read consumes it.
        new Thread(() -> {
            Bitmap source = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IllegalArgumentException("Foto niet beschikbaar");
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                // A zero bound means the bytes were not a decodable image, for example an empty
                // file left by a cancelled capture.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException("Ongeldige foto");
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try (java.io.InputStream exifInput = getContentResolver().openInputStream(uri)) {
                    if (exifInput != null) orientation = new ExifInterface(exifInput).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (Exception ignored) {
                    // Orientation falls back to normal when the EXIF data cannot be read.
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // The sample size doubles until the longest side divided by it is at most 2200; a
                // 4000 by 3000 photo gets 2, since 4000/2 = 2000, and is decoded as 2000 by 1500.
                int largest = Math.max(bounds.outWidth, bounds.outHeight);
                while (largest / decode.inSampleSize > 2200) decode.inSampleSize *= 2;
                try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IllegalArgumentException("Foto niet beschikbaar");
                    source = BitmapFactory.decodeStream(input, null, decode);
                }
                if (source == null) throw new IllegalArgumentException("Foto niet leesbaar");
                Matrix matrix = new Matrix();
                // EXIF rotation and mirroring are applied here so the recognizer sees the card
                // upright.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
                else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
                if (!matrix.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                            source.getHeight(), matrix, true);
                    // createBitmap can return the same bitmap, so the source is recycled only when
                    // a new one was made.
                    if (rotated != source) source.recycle();
                    source = rotated;
                }
                final Bitmap photo = source;
                // The orientation is already applied to the pixels, so the image is passed with
                // rotation 0.
                InputImage image = InputImage.fromBitmap(photo, 0);
                recognizer.process(image).addOnSuccessListener(result -> {
                    // The IBAN reaches the page as a JSON-quoted string posted to the UI thread;
                    // in both outcomes the bitmap is recycled and the temporary photo deleted
                    // afterwards.
                    String iban = extractDutchIban(result.getText());
                    if (iban == null) {
                        notifyIbanError("Geen geldig Nederlands IBAN gevonden. Staat het IBAN niet op de betaalpas? Vul het handmatig in of haal het uit de bankapp.");
                    } else {
                        web.post(() -> web.evaluateJavascript("window.onIbanRecognized && window.onIbanRecognized(" +
                            JSONObject.quote(iban) + ")", null));
                    }
                    photo.recycle();
                    deleteIbanPhoto(uri);
                }).addOnFailureListener(error -> {
                    notifyIbanError("IBAN uitlezen lukte niet. Vul het handmatig in.");
                    photo.recycle();
                    deleteIbanPhoto(uri);
                });
            } catch(Throwable error) {
                // Any throwable before recognition starts, out-of-memory while decoding included,
                // recycles the bitmap if one exists, reports an error and deletes the photo.
                if (source != null && !source.isRecycled()) source.recycle();
                notifyIbanError("De foto kon niet worden verwerkt. Vul het IBAN handmatig in.");
                deleteIbanPhoto(uri);
            }
        }, "obtano-iban-photo").start();
    }

    private String extractDutchIban(String text) {
        // Upper-casing and dropping all non-alphanumeric characters joins IBAN groups that OCR
        // split with spaces into one run.
        String clean = text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        Matcher matcher = Pattern.compile("NL[0-9OIL]{2}[A-Z]{4}[0-9OIL]{10}").matcher(clean);
        // Non-overlapping candidates are tried in order, and the first whose checksum holds after
        // repair is returned; null means none passed.
        while (matcher.find()) {
            String raw = matcher.group();
            // OCR may read digits as O, I or L; map them back in the numeric parts.
            String check = raw.substring(2, 4).replace('O', '0').replace('I', '1').replace('L', '1');
            // The bank code keeps its letters and only the numeric parts are repaired, so NLO2
            // becomes NL02.
            String account = raw.substring(8).replace('O', '0').replace('I', '1').replace('L', '1');
            String iban = "NL" + check + raw.substring(4, 8) + account;
            if (validIbanChecksum(iban)) return iban;
        }
        return null;
    }

    private boolean validIbanChecksum(String iban) {
        // Standard IBAN check: the first four characters move to the end, A to Z count as 10 to
        // 35, and the resulting number must leave remainder 1 modulo 97.
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        int remainder = 0;
        for (char ch : rearranged.toCharArray()) {
            // The remainder is built one character at a time, so no big number is needed: a digit
            // shifts by 10 and a letter by 100, since it stands for two digits; from remainder 1,
            // the letter A gives (1*100+10) mod 97 = 13. Any other character fails the check.
            if (Character.isDigit(ch)) remainder = (remainder * 10 + (ch - '0')) % 97;
            else if (ch >= 'A' && ch <= 'Z') remainder = (remainder * 100 + (ch - 'A' + 10)) % 97;
            else return false;
        }
        return remainder == 1;
    }

    /**
     * Posts the message to the UI thread and passes it as a JSON-quoted string literal, so quotes
     * or line breaks in it stay inside the string; callable from any thread.
     */
    private void notifyIbanError(String message) {
        web.post(() -> web.evaluateJavascript("window.onIbanError && window.onIbanError(" +
            JSONObject.quote(message) + ")", null));
    }

    private void deleteIbanPhoto(Uri uri) {
        // Deleting through the content resolver removes the capture file behind the URI.
        if (uri != null) getContentResolver().delete(uri, null, null);
    }
    private void openPhotoPicker(WebChromeClient.FileChooserParams params){
        // The page's chooser intent is narrowed to images, and its result returns under
        // PHOTO_REQUEST.
        Intent browse=params.createIntent(); browse.setType("image/*");
        startActivityForResult(Intent.createChooser(browse,"Kies een fotobestand"), PHOTO_REQUEST);
    }

    private Intent makeCameraIntent(){
        // Returns null below API 29, where RELATIVE_PATH is unavailable, and when the MediaStore
        // insert fails; the caller then opens the picker.
        if (Build.VERSION.SDK_INT<29) return null;
        android.content.ContentValues value=new android.content.ContentValues();
        // A MediaStore image entry under Pictures/Obtano, named with the current time, is created
        // first, and the camera writes its photo into it.
        value.put(MediaStore.MediaColumns.DISPLAY_NAME,"obtano-bon-"+System.currentTimeMillis()+".jpg");
        value.put(MediaStore.MediaColumns.MIME_TYPE,"image/jpeg"); value.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_PICTURES+"/Obtano");
        cameraPhotoUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,value);
        if (cameraPhotoUri==null) return null;
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraPhotoUri); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request,result,data);
        // The IBAN URI is cleared before use so a repeated result cannot process the same file
        // twice. When a URI was pending, recognition runs whatever the result code; an empty
        // capture file fails the bounds check and is deleted there.
        if (request == IBAN_CAMERA_REQUEST) {
            Uri photo = ibanCameraPhotoUri;
            ibanCameraPhotoUri = null;
            if (photo != null) recognizeIbanPhoto(photo);
            else if (result != RESULT_OK) notifyIbanError("Er is geen foto ontvangen. Probeer het opnieuw of vul het IBAN handmatig in.");
            return;
        }
        if (request == CONTACT_REQUEST) {
            // Only a successful pick with a contact URI is read; a cancelled pick sends nothing to
            // the page.
            if (result == RESULT_OK && data != null && data.getData() != null) fillContact(data.getData());
            return;
        }
        if (request!=PHOTO_REQUEST) return;
        // Worked out before the callback is cleared below, because it decides whether the page
        // gets the photo.
        boolean forTestPage = isTestPage() && photoCallback != null;
        Uri selected;
        // The picker puts the chosen URI in data, while a camera given EXTRA_OUTPUT returns none,
        // so the MediaStore entry is used; a cancel deletes that entry.
        if (result==RESULT_OK) { selected=data!=null?data.getData():null; if(selected==null) selected=cameraPhotoUri; }
        else { if (cameraPhotoUri!=null) getContentResolver().delete(cameraPhotoUri,null,null); selected=null; }
        // A still set WebView callback is answered with null, so the photo never arrives as a file
        // input; it is delivered through onNativePhotoSelected instead. Both fields are reset for
        // the next request.
        if (photoCallback!=null) photoCallback.onReceiveValue(null); photoCallback=null; cameraPhotoUri=null;
        if (forTestPage) {
            if (selected != null) {
                // The URL at selection time is kept, and the result is dropped if the page has
                // navigated away by the time decoding finishes.
                String page = web.getUrl();
                Uri photo = selected;
                // Decoding a phone photo can be slow; keep it off the UI thread.
                web.evaluateJavascript("window.onNativePhotoLoading && window.onNativePhotoLoading()", null);
                new Thread(() -> {
                    try {
                        String dataUrl = readReceiptPhotoDataUrl(photo);
                        web.post(() -> {
                            if (isTestPage() && java.util.Objects.equals(page, web.getUrl())) {
                                web.evaluateJavascript("window.onNativePhotoSelected && window.onNativePhotoSelected(" +
                                    JSONObject.quote(dataUrl) + "," + JSONObject.quote("bon.jpg") + ")", null);
                            }
                        });
                    } catch(Exception error) {
                        // Errors are posted without the page check that guards a successful
                        // result.
                        web.post(() -> web.evaluateJavascript("window.onNativePhotoError && window.onNativePhotoError(" +
                            JSONObject.quote("Android kon de gekozen foto niet openen. Kies een lokale foto uit Galerij of maak een foto.") + ")", null));
                    }
                }, "obtano-photo-reader").start();
            }
            else web.evaluateJavascript("window.onNativePhotoError && window.onNativePhotoError('Geen foto gekozen.')", null);
        }
    }

    /**
     * Turns a content URI into a JPEG data URL that is upright by EXIF and at most 1600 pixels on
     * its longest side. Sampling first halves down to at most 2200 pixels, then scaling finishes:
     * a 4000 by 3000 photo samples to 2000 by 1500, and scale 0.8 gives 1600 by 1200.
     */
    private String readReceiptPhotoDataUrl(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("Foto niet beschikbaar");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException("Ongeldig fotobestand");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth / options.inSampleSize, bounds.outHeight / options.inSampleSize) > 2200)
            options.inSampleSize *= 2;
        Bitmap source;
        try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("Foto niet beschikbaar");
            source = BitmapFactory.decodeStream(input, null, options);
        }
        if (source == null) throw new IllegalArgumentException("Foto niet leesbaar");
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // EXIF is read from another stream after decoding; any failure keeps the normal
            // orientation.
            try (java.io.InputStream exifInput = getContentResolver().openInputStream(uri)) {
                if (exifInput != null)
                    orientation = new ExifInterface(exifInput)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
                // Orientation falls back to normal when the EXIF data cannot be read.
            }
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
            // Intermediate bitmaps are recycled only when they are distinct objects, and the
            // finally block recycles the decoded source even if compression throws.
            Bitmap oriented = matrix.isIdentity() ? source
                : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // The scale never exceeds 1, so a photo with a 1200 pixel longest side keeps its size
            // and no copy is made.
            float scale = Math.min(1f, 1600f / Math.max(oriented.getWidth(), oriented.getHeight()));
            Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(oriented,
                Math.round(oriented.getWidth() * scale), Math.round(oriented.getHeight() * scale), true) : oriented;
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, output);
            if (scaled != oriented) scaled.recycle();
            if (oriented != source) oriented.recycle();
            // NO_WRAP keeps the base64 text free of line breaks.
            return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally {
            source.recycle();
        }
    }

    /**
     * Reads the display name and one phone number of the picked contact; query failures are
     * swallowed, and the page still gets onContactSelected, with empty strings for what was not
     * found.
     */
    private void fillContact(Uri uri){
        String name="",phone="";
        try(Cursor contact=getContentResolver().query(uri,new String[]{ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME},null,null,null)){
            if(contact!=null&&contact.moveToFirst()){
                String id=contact.getString(0); name=contact.getString(1);
                // Numbers are looked up by the contact's ID; when there are several, the first row
                // the cursor returns is used.
                try(Cursor numbers=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?",new String[]{id},null)){
                    if(numbers!=null&&numbers.moveToFirst()) phone=numbers.getString(0);
                }
            }
        }catch(Exception ignored){}
        web.evaluateJavascript("window.onContactSelected && window.onContactSelected("+JSONObject.quote(name)+","+JSONObject.quote(phone)+")",null);
    }

    @Override public void onBackPressed(){
        // Outside the test page, back asks to exit. On it, the page's handleAndroidBack decides;
        // evaluateJavascript returns its result JSON-encoded, so a value containing handled keeps
        // the app open, while a missing handler yields confirm and opens the exit dialog.
        if(!isTestPage()){confirmExit();return;} web.evaluateJavascript("window.handleAndroidBack ? window.handleAndroidBack() : 'confirm'",v->{
            if(v==null||!v.contains("handled"))confirmExit();});
    }
    private void confirmExit(){new AlertDialog.Builder(this).setTitle("Obtano afsluiten?").setMessage("Weet je zeker dat je de app wilt afsluiten?")
        .setNegativeButton("Verdergaan",(d,w)->d.dismiss()).setPositiveButton("Afsluiten",(d,w)->finish()).show();}
    /**
     * Releases the shared text recognizer before the activity is torn down.
     */
    @Override protected void onDestroy(){recognizer.close(); super.onDestroy();}

    /**
     * Methods the page calls on window.ObtanoBridge. WebView runs them on a background thread, so
     * most move their work to the UI thread with runOnUiThread; recognizeReceipt decodes on the
     * calling thread and posts only its results.
     */
    private final class ObtanoBridge {
        /**
         * Copies the payment summary to the clipboard when it is non-blank and at most 12000
         * characters, then launches one fixed app by package name, or opens its web page when it
         * is not installed; the page's opened callback gets true or false, and any failure calls
         * its error callback.
         */
        @JavascriptInterface public void openTikkie(String totalText){
            runOnUiThread(()->{
                try {
                    if (totalText!=null && !totalText.isBlank() && totalText.length()<=12000) {
                        ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard!=null) clipboard.setPrimaryClip(ClipData.newPlainText("Obtano betaaloverzicht", totalText));
                    }
                    Intent tikkie=getPackageManager().getLaunchIntentForPackage("com.abnamro.nl.tikkie");
                    if(tikkie!=null){tikkie.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(tikkie);
                        web.evaluateJavascript("window.onTikkieOpened && window.onTikkieOpened(true)",null);}
                    else{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.abnamro.nl/nl/prive/internet-en-mobiel/apps/tikkie/index.html")));
                        web.evaluateJavascript("window.onTikkieOpened && window.onTikkieOpened(false)",null);}
                }catch(Exception error){web.evaluateJavascript("window.onTikkieOpenError && window.onTikkieOpenError()",null);} });}

        @JavascriptInterface public void shareText(String title,String body){
            runOnUiThread(()->{
                try {
                    // A blank or over-long body is ignored without any callback; only a failure to
                    // start the share sheet calls onPaymentShareError.
                    if (body == null || body.isBlank() || body.length() > 12000) return;
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, title != null ? title : "Obtano");
                    send.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(send, "Deel betaalverzoek"));
                } catch(Exception error) {
                    web.evaluateJavascript("window.onPaymentShareError && window.onPaymentShareError()", null);
                }
            });
        }

        @JavascriptInterface public void shareProjectLink(String url){
            runOnUiThread(()->{
                try {
                    Uri link = Uri.parse(url);
                    String expected = TEST_ORIGIN.getHost();
                    // The link must be HTTPS on the test origin's host with an n query parameter;
                    // anything else, including a null or unparsable link, ends in
                    // onProjectShareError.
                    if (link == null || !"https".equals(link.getScheme()) ||
                        expected == null || !expected.equals(link.getHost()) ||
                        link.getQueryParameter("n") == null) throw new IllegalArgumentException();
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, link.toString());
                    startActivity(Intent.createChooser(send, "Deel projectlink"));
                } catch (Exception error) {
                    web.evaluateJavascript("window.onProjectShareError && window.onProjectShareError()", null);
                }
            });
        }

        /**
         * Opens the system contact picker; its result comes back as CONTACT_REQUEST and is handed
         * to fillContact.
         */
        @JavascriptInterface public void pickContact(){
            runOnUiThread(()->{
                try {
                    Intent pick = new Intent(Intent.ACTION_PICK);
                    pick.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE);
                    startActivityForResult(pick, CONTACT_REQUEST);
                } catch (Exception ignored) {
                    web.evaluateJavascript("window.onContactError && window.onContactError()", null);
                }
            });
        }

        /**
         * The argument is a data URL, and everything after its first comma is base64-decoded into
         * a bitmap. The original and a contrast-enhanced copy are recognized in turn, and the page
         * gets the better text through onReceiptText or a message through onReceiptError. A null
         * argument or one without a comma ends in the error callback.
         */
        @JavascriptInterface public void recognizeReceipt(String photoDataUrl){
            Bitmap source = null, enhancedBitmap = null;
            try {
                int comma = photoDataUrl.indexOf(',');
                if (comma < 0) throw new IllegalArgumentException("Geen foto ontvangen");
                byte[] bytes = Base64.decode(photoDataUrl.substring(comma + 1), Base64.DEFAULT);
                source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (source == null) throw new IllegalArgumentException("Foto kon niet worden gelezen");
                enhancedBitmap = enhanceReceiptBitmap(source);
                final Bitmap originalForOcr = source;
                final Bitmap enhancedForOcr = enhancedBitmap;
                // The original is recognized first; the enhanced copy runs only after that
                // succeeds, so a failure here skips the second pass.
                recognizer.process(InputImage.fromBitmap(source, 0))
                    .addOnSuccessListener(original -> {
                        recognizer.process(InputImage.fromBitmap(enhancedForOcr, 0))
                            .addOnCompleteListener(enhanced -> {
                                // The enhanced result wins only if its pass succeeded and it
                                // scores strictly higher, so a tie keeps the original. Both
                                // bitmaps are recycled only after both passes are done.
                                Text chosen = enhanced.isSuccessful() && receiptTextScore(enhanced.getResult().getText()) >
                                    receiptTextScore(original.getText()) ? enhanced.getResult() : original;
                                String text = JSONObject.quote(receiptTextInReadingOrder(chosen));
                                web.post(() -> web.evaluateJavascript("window.onReceiptText && window.onReceiptText(" + text + ")", null));
                                recycleBitmap(originalForOcr);
                                recycleBitmap(enhancedForOcr);
                            });
                    })
                    .addOnFailureListener(error -> {
                        String message = JSONObject.quote("Bon uitlezen lukte niet. Maak een scherpere foto of kies een andere.");
                        web.post(() -> web.evaluateJavascript("window.onReceiptError && window.onReceiptError(" + message + ")", null));
                        recycleBitmap(originalForOcr);
                        recycleBitmap(enhancedForOcr);
                    });
            } catch (Exception error) {
                String message = JSONObject.quote("Bonfoto kon niet worden verwerkt.");
                web.post(() -> web.evaluateJavascript("window.onReceiptError && window.onReceiptError(" + message + ")", null));
                // Either bitmap may still be null here, which recycleBitmap accepts.
                recycleBitmap(enhancedBitmap); recycleBitmap(source);
            }
        }

        /**
         * Builds an opaque grayscale copy with more contrast: gray is 0.299 red plus 0.587 green
         * plus 0.114 blue, then it is stretched by 1.35 around 128 and clamped to 0..255. Gray 200
         * becomes round(72*1.35+128) = 225, and gray 30 gives -4.3, clamped to 0.
         */
        private Bitmap enhanceReceiptBitmap(Bitmap source) {
            int width = source.getWidth(), height = source.getHeight();
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // All pixels are held at once: a 2000 by 1500 photo needs 3 million ints, about 12 MB.
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int index = 0; index < pixels.length; index++) {
                int red = (pixels[index] >> 16) & 0xff;
                int green = (pixels[index] >> 8) & 0xff;
                int blue = pixels[index] & 0xff;
                int gray = (red * 299 + green * 587 + blue * 114) / 1000;
                int enhanced = Math.max(0, Math.min(255, Math.round((gray - 128) * 1.35f + 128)));
                pixels[index] = 0xff000000 | (enhanced << 16) | (enhanced << 8) | enhanced;
            }
            output.setPixels(pixels, 0, width, 0, 0, width, height);
            return output;
        }

        /**
         * Rates how receipt-like text looks: length counts up to 1800, each two-decimal amount
         * adds 45, each quantity line adds 90, and a total keyword adds 120 once. Text of 300
         * characters with three amounts, one quantity line and the word totaal scores
         * 300+135+90+120 = 645.
         */
        private int receiptTextScore(String text) {
            if (text == null) return 0;
            int score = Math.min(text.length(), 1800);
            // Amounts are one to five digits, a comma or dot, then exactly two digits, such as
            // 12,50 or 3.99.
            Matcher amounts = Pattern.compile("\\b\\d{1,5}[,.]\\d{2}\\b").matcher(text);
            while (amounts.find()) score += 45;
            // Quantity lines start with a number and an x or ×, such as 2 x Bread.
            Matcher lines = Pattern.compile("(?m)^\\s*\\d+\\s*[x×]\\s*\\S+").matcher(text);
            while (lines.find()) score += 90;
            if (Pattern.compile("(?i)\\b(totaal|total|fizetend|összesen|osszesen)\\b").matcher(text).find()) score += 120;
            return score;
        }

        /**
         * Rebuilds reading order from line positions: lines are sorted by vertical center and
         * grouped into rows, each row is sorted left to right and joined with spaces, and rows are
         * joined with newlines. An item and its price recognized in separate blocks thus end up on
         * one output line.
         */
        private String receiptTextInReadingOrder(Text recognized) {
            List<Text.Line> lines = new ArrayList<>();
            for (Text.TextBlock block : recognized.getTextBlocks()) lines.addAll(block.getLines());
            if (lines.isEmpty()) return recognized.getText();
            // Lines without a bounding box compare as equal here and are skipped when rows are
            // formed.
            lines.sort((a, b) -> {
                Rect boxA = a.getBoundingBox(), boxB = b.getBoundingBox();
                if (boxA == null || boxB == null) return 0;
                return Integer.compare(boxA.centerY(), boxB.centerY());
            });
            List<List<Text.Line>> rows = new ArrayList<>();
            List<Integer> rowCenters = new ArrayList<>();
            for (Text.Line line : lines) {
                Rect box = line.getBoundingBox();
                if (box == null) continue;
                int matchingRow = -1;
                // A line joins a row when its center lies within two thirds of its own height, at
                // least 8 pixels; a 30 pixel high line has tolerance 20.
                int tolerance = Math.max(8, box.height() * 2 / 3);
                // Rows are searched from the newest back, stopping once a row center lies more
                // than the tolerance above the line, since rows were created top to bottom.
                for (int index = rowCenters.size() - 1; index >= 0; index--) {
                    if (Math.abs(rowCenters.get(index) - box.centerY()) <= tolerance) { matchingRow = index; break; }
                    if (rowCenters.get(index) < box.centerY() - tolerance) break;
                }
                if (matchingRow < 0) {
                    List<Text.Line> row = new ArrayList<>();
                    row.add(line);
                    rows.add(row);
                    rowCenters.add(box.centerY());
                } else {
                    rows.get(matchingRow).add(line);
                    // The row center becomes the average of the old center and the new line, so a
                    // row at 100 joined by a line at 112 moves to 106.
                    rowCenters.set(matchingRow, (rowCenters.get(matchingRow) + box.centerY()) / 2);
                }
            }
            StringBuilder ordered = new StringBuilder();
            for (List<Text.Line> row : rows) {
                // Every line here has a bounding box, because lines without one never enter a row.
                row.sort((a, b) -> Integer.compare(a.getBoundingBox().left, b.getBoundingBox().left));
                StringBuilder rowText = new StringBuilder();
                for (Text.Line line : row) {
                    if (rowText.length() > 0) rowText.append(' ');
                    rowText.append(line.getText().replaceAll("\\s+", " ").trim());
                }
                if (rowText.length() > 0) {
                    if (ordered.length() > 0) ordered.append('\n');
                    ordered.append(rowText);
                }
            }
            // Falls back to the recognizer's own text when no line had a box or every row was
            // empty.
            return ordered.length() > 0 ? ordered.toString() : recognized.getText();
        }

        /**
         * Accepts null and already recycled bitmaps, so cleanup paths can call it for either
         * bitmap.
         */
        private void recycleBitmap(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }

        /**
         * Starts the camera for a card photo; the result arrives as IBAN_CAMERA_REQUEST and goes
         * to recognizeIbanPhoto. A null intent means there is nowhere to store the photo and is
         * reported as camera unavailable.
         */
        @JavascriptInterface public void captureIbanCard(){
            runOnUiThread(()->{
                Intent intent;
                try {
                    intent = makeIbanCameraIntent();
                    if (intent == null) {
                        web.evaluateJavascript("window.onIbanError && window.onIbanError('Camera niet beschikbaar op dit toestel. Vul het IBAN handmatig in.')", null);
                        return;
                    }
                    startActivityForResult(intent, IBAN_CAMERA_REQUEST);
                } catch (Exception ignored) {
                    // If creating the file or starting the camera fails, any temporary file
                    // already made is deleted and the field cleared, so a later result cannot pick
                    // it up.
                    deleteIbanPhoto(ibanCameraPhotoUri);
                    ibanCameraPhotoUri = null;
                    web.evaluateJavascript("window.onIbanError && window.onIbanError('Camera openen lukte niet. Vul het IBAN handmatig in.')", null);
                }
            });
        }
    }
}
