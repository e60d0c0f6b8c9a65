/*
 * Checks the WebViewClient's request interception. Same-origin GET requests for the page and its
 * scripts are answered with status 200, the asset's exact bytes and a MIME type chosen by
 * extension, while other hosts, schemes and ports get 403.
 */
package nl.obtano.app;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import static nl.obtano.app.TestSupport.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The page and its scripts come from the APK's assets; other origins are refused. */
@RunWith(RobolectricTestRunner.class)
public class PackagedAssetsTest {
    @Test
    public void assetsAreServedAndOtherOriginsRefused() throws Exception {
        MainActivity activity = TestSupport.launch(null).get();
        WebView web = TestSupport.webOf(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pairs of request path and asset file; the root maps to index.html.
        String[][] served = {{"/", "index.html"}, {"/index.html", "index.html"}, {"/vendor/qrcode.js", "vendor/qrcode.js"},
            {"/vendor/qrcode_UTF8.js", "vendor/qrcode_UTF8.js"}, {"/receipt-import.js", "receipt-import.js"},
            {"/receipt-image.js", "receipt-image.js"}};
        for (String[] path : served) {
            WebResourceResponse response = client.shouldInterceptRequest(web, request("https://obtano.example" + path[0], true, false, "GET"));
            assertEquals(path[0], 200, response.getStatusCode());
            // Files ending in .html are text/html; every other listed file is text/javascript.
            assertEquals(path[0], path[1].endsWith(".html") ? "text/html" : "text/javascript", response.getMimeType());
            try (InputStream asset = activity.getAssets().open(path[1]); InputStream body = response.getData()) {
                assertArrayEquals(path[0], asset.readAllBytes(), body.readAllBytes());
            }
        }
        // A null answer leaves the request to the WebView itself: here for the home page when it
        // is not a main-frame load, a POST to a served script, and a vendor script outside the
        // served list.
        assertNull(client.shouldInterceptRequest(web, request("https://obtano.example/", false, false, "GET")));
        assertNull(client.shouldInterceptRequest(web, request("https://obtano.example/receipt-image.js", true, false, "POST")));
        assertNull(client.shouldInterceptRequest(web, request("https://obtano.example/vendor/qrcode_SJIS.js", false, false, "GET")));
        // Another host, plain http and an explicit port each get a 403 response rather than null,
        // so they are blocked instead of fetched.
        for (String other : new String[] {"https://other.example/index.html", "http://obtano.example/", "https://obtano.example:8443/"}) {
            assertEquals(other, 403, client.shouldInterceptRequest(web, request(other, false, false, "GET")).getStatusCode());
        }
    }
}
