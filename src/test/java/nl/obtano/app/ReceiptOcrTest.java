/*
 * Tests the recognizeReceipt bridge call: a base64 PNG data URL of a drawn receipt is read on
 * another thread, and the page gets onReceipt with one line per row and the cells joined by a
 * space. Input that is not a usable image data URL gives onReceiptError with a fixed message.
 */
package nl.obtano.app;

import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static nl.obtano.app.TestSupport.awaitCallback;
import static nl.obtano.app.TestSupport.callBridge;
import static nl.obtano.app.TestSupport.callbackArguments;
import static org.junit.Assert.assertEquals;

/** A receipt photo becomes its text, item and amount on one line each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptOcrTest {
    @Test
    public void receiptPhotoIsReadInRows() throws Exception {
        MainActivity activity = TestSupport.launch(null).get();
        WebView web = TestSupport.webOf(activity);
        callBridge(activity, "recognizeReceipt", "data:image/png;base64," + drawReceipt());
        String script = awaitCallback(web, "onReceipt");
        // The three rows come back in order, item and amount separated by one space and the rows
        // by newlines.
        assertEquals("Brood 2,50\nKaas 4,75\nTotaal 7,25",
            callbackArguments(script).getString(0));
    }

    @Test
    public void badInputGivesReceiptError() throws Exception {
        MainActivity activity = TestSupport.launch(null).get();
        WebView web = TestSupport.webOf(activity);
        // A plain string and a data URL the app cannot process both take the error path.
        for (String input : new String[] {"geen foto", "data:image/png;base64,AAAAAAAA"}) {
            callBridge(activity, "recognizeReceipt", input);
            assertEquals("Bonfoto kon niet worden verwerkt.", callbackArguments(awaitCallback(web, "onReceiptError")).getString(0));
        }
    }

    private static String drawReceipt() {
        String[][] rows = {{"Brood", "2,50"}, {"Kaas", "4,75"}, {"Totaal", "7,25"}};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Item text starts at x 40 and the amount at x 480 on a 640-wide image that is 330 pixels
        // high; NO_WRAP keeps the base64 on one line for the data URL.
        TestSupport.drawRows(640, rows, 40, 480).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
