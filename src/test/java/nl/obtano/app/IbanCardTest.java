/*
 * Robolectric tests of the IBAN card job. capture calls captureIbanCard and writes a drawn card
 * into the camera's FileProvider output. It then answers the camera with RESULT_OK and waits both
 * for the page callback and for the pictures folder to empty. A valid IBAN comes back with its
 * spaces removed, and one whose check digits fail comes back as an IBAN error.
 */
package nl.obtano.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;

import static nl.obtano.app.TestSupport.awaitCallback;
import static nl.obtano.app.TestSupport.callBridge;
import static nl.obtano.app.TestSupport.callbackArguments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo of a bank card gives its Dutch IBAN, and the photo is deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IbanCardTest {
    /**
     * FileProvider keeps its roots in a static cache, so it is cleared before each test, whose
     * external files folder is new.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestSupport.forgetFileProviderRoots();
    }

    @Test
    public void cardPhotoGivesIban() throws Exception {
        String script = capture("NL91 ABNA 0417 1643 00");
        assertTrue(script, script.startsWith("window.onIbanRecognized"));
        // The recognized IBAN reaches the page without the spaces printed on the card.
        assertEquals("NL91ABNA0417164300", callbackArguments(script).getString(0));
    }

    @Test
    public void ibanFailingMod97GivesIbanError() throws Exception {
        // A cancelled capture, which leaves the file empty, is in WebViewJobsTest's recreation test.
        String invalid = capture("NL92 ABNA 0417 1643 00");
        // Only the check digits differ from the first test's IBAN, so the mod-97 check fails and
        // the page gets the invalid-IBAN message.
        assertTrue(invalid, invalid.contains("window.onIbanError(\"Geen geldig Nederlands IBAN"));
    }

    /**
     * Opens the camera through the bridge, writes the card there, returns to the app and gives the
     * page callback once the photo file is gone.
     */
    private static String capture(String iban) throws Exception {
        MainActivity activity = TestSupport.launch(null).get();
        WebView web = TestSupport.webOf(activity);
        callBridge(activity, "captureIbanCard");
        // The camera is started for a result with an output URI under the app's FileProvider
        // authority.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("nl.obtano.app.fileprovider", output.getAuthority());
        try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
            String[][] card = {{"Betaalpas"}, {iban}, {"J DE VRIES"}};
            // Three rows at x 60 on an 860-wide image, 330 pixels high by drawRows, saved as JPEG
            // at quality 95.
            TestSupport.drawRows(860, card, 60).compress(Bitmap.CompressFormat.JPEG, 95, photo);
        }
        // RESULT_OK comes with null data, so the app must read the photo from the output URI it
        // handed out.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The prefix onIban matches both onIbanRecognized and onIbanError, so the same helper
        // serves both tests.
        String script = awaitCallback(web, "onIban");
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Waiting for an empty pictures folder checks that the photo is deleted after it is read.
        TestSupport.await(() -> pictures.list().length == 0);
        return script;
    }
}
