package nl.obtano.app;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does: MainActivity, with the link given as -Dlink=... as the
 * intent's data, or the launcher intent. Prints the URL the WebView loaded and what the app serves
 * for it. Run: mvn -B -q test -Dtest=StartApp -Dlink='https://obtano.example/?n=0123456789ab'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        WebView web = TestSupport.webOf(TestSupport.launch(link.isEmpty() ? null : link).get());
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        WebResourceResponse response = shadowOf(web).getWebViewClient()
            .shouldInterceptRequest(web, TestSupport.request(url, true, false, "GET"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.getData().transferTo(body);
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(body.toString(StandardCharsets.UTF_8));
        System.out.println("Served: " + response.getStatusCode() + " " + response.getMimeType()
            + ", title: " + (title.find() ? title.group(1) : "(none)"));
    }
}
