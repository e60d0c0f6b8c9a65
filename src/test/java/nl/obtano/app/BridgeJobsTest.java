/*
 * Robolectric tests of the bridge jobs that hand work to other apps: the file chooser's photo
 * path, picking a contact, opening the payment app and sharing. Each test launches MainActivity
 * through TestSupport and starts a job through the WebChromeClient or the ObtanoBridge interface.
 * It then answers the started intent with receiveResult or a registered package, and reads the
 * JavaScript the activity last evaluated on the WebView. Photos and contacts come from fakes: a
 * content resolver stream for the picked image and the Contacts provider for the address book.
 */
package nl.obtano.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static nl.obtano.app.TestSupport.PROJECT;
import static nl.obtano.app.TestSupport.awaitCallback;
import static nl.obtano.app.TestSupport.callBridge;
import static nl.obtano.app.TestSupport.callbackArguments;
import static nl.obtano.app.TestSupport.launch;
import static nl.obtano.app.TestSupport.nextStartedActivity;
import static nl.obtano.app.TestSupport.webOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo chooser, contact, Tikkie and sharing. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Package name that the second half of the payment-app test registers a launcher activity for;
     * before that, nothing resolves for it.
     */
    private static final String TIKKIE = "com.abnamro.nl.tikkie";

    private static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /**
     * The script the activity evaluated most recently; page callbacks are read from here, so each
     * check must come right after the step that should have produced it.
     */
    private static String lastScript(Activity activity) {
        return shadowOf(webOf(activity)).getLastEvaluatedJavascript();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoReachesPageUprightAndCapped() throws Exception {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        List<Uri[]> answers = new ArrayList<>();
        // True means the app took over the chooser; from then on every call of the WebView's
        // callback adds one entry to answers.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, chooser(false)));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals("image/*", picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());

        // A 2000x1000 photo, left half red, that its EXIF data says to turn a quarter clockwise.
        Bitmap source = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 1000, 1000);
        canvas.drawColor(Color.RED);
        File file = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the saved JPEG bytes for the picked media URI, so the app
        // reads the file together with its EXIF orientation.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));

        // Answering the picker finishes the chooser with a single null entry, so the page's file
        // input gets nothing; the photo instead reaches the page later through
        // onNativePhotoSelected as a data URL.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        String dataUrl = callbackArguments(awaitCallback(web, "onNativePhotoSelected")).getString(0);
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // Everything after the first comma is the base64 payload.
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap page = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The quarter turn makes the 2000x1000 source 1000x2000, and the page gets it at 800x1600,
        // both sides scaled by 0.8.
        assertEquals(800, page.getWidth());
        assertEquals(1600, page.getHeight());
        // The red left half becomes the top half after the clockwise turn, so x 400 at y 400 is
        // red and at y 1200 blue; nearest absorbs the colour drift of JPEG.
        assertEquals(Color.RED, nearest(page.getPixel(400, 400)));
        assertEquals(Color.BLUE, nearest(page.getPixel(400, 1200)));
    }

    /**
     * Sorts a pixel into red or blue by its stronger channel; equal channels count as blue.
     */
    private static int nearest(int color) {
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }

    @Test
    public void cancelledCameraDeletesItsEntryAndOtherPagesGetNull() throws Exception {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        List<Uri[]> answers = new ArrayList<>();
        // With capture enabled the app starts the camera rather than a picker.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, chooser(true));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes into an entry in the external images collection, and that same URI is
        // the one expected among the deleted URIs after a cancel.
        Uri entry = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), entry.getAuthority());

        // Cancelling answers the chooser with null, deletes the media entry the camera never
        // filled and tells the page that no photo was chosen.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(0));
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(entry));
        assertEquals("window.onNativePhotoError && window.onNativePhotoError('Geen foto gekozen.')", lastScript(activity));

        // Once the WebView is on another origin, a chooser request is answered with null at once
        // and starts no activity, so only the app's own page reaches the camera or gallery.
        web.loadUrl("https://other.example/");
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, chooser(false));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The device's contacts: one with a phone number (id 7) and one without (id 8). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Serves two kinds of query by path: a contact URI ending in an id gives one row of that
         * id and a name, and any other query gives phone rows only when its first selection
         * argument is 7, here two numbers in order. Rows are built with two and one values, so the
         * app's projections must have those widths or MatrixCursor rejects the row; non-contact
         * queries must also pass at least one selection argument.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/contacts/")) {
                String id = uri.getLastPathSegment();
                cursor.addRow(new Object[] {id, "7".equals(id) ? "Anna de Vries" : "Bram Jansen"});
            } else if ("7".equals(arguments[0])) {
                cursor.addRow(new Object[] {"06 12345678"});
                cursor.addRow(new Object[] {"020 1234567"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    @Test
    public void pickedContactFillsNameAndFirstNumber() throws Exception {
        // Registers the fake provider under the contacts authority, so the app's queries after a
        // pick reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = launch(null).get();
        // Per contact id, the expected callback arguments as a JSON array: for id 7 the name and
        // the first of its two numbers, for id 8 the name and an empty string because no phone row
        // exists.
        String[][] expected = {{"7", "[\"Anna de Vries\",\"06 12345678\"]"}, {"8", "[\"Bram Jansen\",\"\"]"}};
        for (String[] contact : expected) {
            // Each round starts and answers its own pick, so both contacts go through the same
            // path.
            callBridge(activity, "pickContact");
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
            Uri chosen = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact[0]);
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
            // toString gives the arguments as compact JSON, compared as text.
            assertEquals(contact[1], callbackArguments(lastScript(activity)).toString());
        }
    }

    @Test
    public void tikkieOpensWithTextOnClipboard() throws Exception {
        MainActivity activity = launch(null).get();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // A 12001-character text while no launcher is registered for the package: nothing reaches
        // the clipboard, the started activity carries a web page address and the page hears false.
        callBridge(activity, "openTikkie", "x".repeat(12001));
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals("https://www.abnamro.nl/nl/prive/internet-en-mobiel/apps/tikkie/index.html",
            nextStartedActivity().getDataString());
        assertEquals("window.onTikkieOpened && window.onTikkieOpened(false)", lastScript(activity));

        // Making the package launchable switches the bridge to its other branch: the text lands on
        // the clipboard, the package's launcher is started and the page hears true.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = TIKKIE;
        launcher.activityInfo.name = TIKKIE + ".MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TIKKIE), launcher);
        callBridge(activity, "openTikkie", "Brood 2,50");
        assertEquals("Brood 2,50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(TIKKIE, nextStartedActivity().getComponent().getPackageName());
        assertEquals("window.onTikkieOpened && window.onTikkieOpened(true)", lastScript(activity));
    }

    @Test
    public void paymentRequestIsSharedUnlessBlank() throws Exception {
        MainActivity activity = launch(null).get();
        // Sharing wraps an intent carrying subject and text in a chooser with a fixed title.
        callBridge(activity, "shareText", "Betaalverzoek", "Brood 2,50");
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Deel betaalverzoek", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Betaalverzoek", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Brood 2,50", send.getStringExtra(Intent.EXTRA_TEXT));
        // Text of only spaces and a newline counts as blank, so no chooser starts.
        callBridge(activity, "shareText", "Betaalverzoek", " \n ");
        assertNull(nextStartedActivity());
    }

    @Test
    public void projectLinkIsSharedOnlyWithProject() throws Exception {
        // Launched on the project link; sharing that same link sends it as the text of the intent
        // inside the chooser.
        MainActivity activity = launch(PROJECT).get();
        callBridge(activity, "shareProjectLink", PROJECT);
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(PROJECT, send.getStringExtra(Intent.EXTRA_TEXT));
        // Refused links: the home page without n, the same n on another host, and the project over
        // http; each starts nothing and calls the page's share-error callback.
        for (String link : new String[] {"https://obtano.example/", "https://other.example/?n=0123456789ab",
                "http://obtano.example/?n=0123456789ab"}) {
            callBridge(activity, "shareProjectLink", link);
            assertNull(link, nextStartedActivity());
            assertEquals("window.onProjectShareError && window.onProjectShareError()", lastScript(activity));
        }
    }
}
