/*
 * Tests of how MainActivity handles its WebView. They cover the locked-down settings at start and
 * how an incoming link maps to the loaded URL: invites are rewritten to their project, project
 * links are kept, and anything else loads home or is ignored. They also cover which navigations
 * stay, open elsewhere or are dropped, refusal of HTTP auth, the back flow through the page and an
 * exit dialog, and recreation with a pending IBAN photo. Links arrive either as the launch intent
 * or through newIntent on a running controller, and checks read the last loaded URL or evaluated
 * script.
 */
package nl.obtano.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static nl.obtano.app.TestSupport.HOME;
import static nl.obtano.app.TestSupport.JOIN;
import static nl.obtano.app.TestSupport.PROJECT;
import static nl.obtano.app.TestSupport.launch;
import static nl.obtano.app.TestSupport.nextStartedActivity;
import static nl.obtano.app.TestSupport.request;
import static nl.obtano.app.TestSupport.webOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WebView, its links, back and recreation. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * Invite link: path /uitnodiging/ with n and join in the fragment, JOIN coming from
     * TestSupport.
     */
    private static final String INVITE = "https://obtano.example/uitnodiging/#n=0123456789ab&join=" + JOIN;

    private static String loaded(Activity activity) {
        return shadowOf(webOf(activity)).getLastLoadedUrl();
    }

    @Test
    public void startOpensThePageLockedDown() throws Exception {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        assertEquals(HOME, loaded(activity));
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage on, file and content access off, no mixed content and no
        // third-party cookies; the bridge is present and the interceptor serves the home page with
        // 200.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertNotNull(shadowOf(web).getJavascriptInterface("ObtanoBridge"));
        assertEquals(200, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(HOME, true, false, "GET")).getStatusCode());
    }

    @Test
    public void inviteOpensItsProjectColdAndRunning() {
        // An invite becomes the project URL with n as the query and the rest of the fragment kept,
        // so join stays in the fragment.
        String project = "https://obtano.example/?n=0123456789ab#join=" + JOIN;
        assertEquals(project, loaded(launch(INVITE).get()));
        ActivityController<MainActivity> running = launch(null);
        // A running activity given an invite through newIntent loads it the same way, and extra
        // fragment parts such as claim are carried over.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE + "&claim=1")));
        assertEquals(project + "&claim=1", loaded(running.get()));
    }

    @Test
    public void malformedInviteOpensHome() {
        // Each differs from a valid invite in one way: an n of 11 characters instead of 12, a
        // query string, or an explicit port 443; all of them load home.
        String[] invites = {
            "https://obtano.example/uitnodiging/#n=0123456789a&join=" + JOIN,
            "https://obtano.example/uitnodiging/?x=1#n=0123456789ab&join=" + JOIN,
            "https://obtano.example:443/uitnodiging/#n=0123456789ab&join=" + JOIN,
        };
        for (String invite : invites) assertEquals(invite, HOME, loaded(launch(invite).get()));
    }

    @Test
    public void projectLinkOpensUnchangedAndOtherLinksAreIgnored() {
        assertEquals(PROJECT, loaded(launch(PROJECT).get()));
        ActivityController<MainActivity> running = launch(null);
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PROJECT + "&x=1")));
        assertEquals(PROJECT + "&x=1", loaded(running.get()));
        // Not project links: another path, another host, a port, user info, or no n. A running
        // activity keeps its current page, while a cold launch loads home.
        for (String other : new String[] {"https://obtano.example/lijst?n=1", "https://other.example/?n=1",
                "https://obtano.example:8443/?n=1", "https://user@obtano.example/?n=1", "https://obtano.example/"}) {
            running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            assertEquals(other, PROJECT + "&x=1", loaded(running.get()));
            assertEquals(other, HOME, loaded(launch(other).get()));
        }
    }

    @Test
    public void linksStayLeaveOrAreDropped() {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False lets the WebView load a same-origin main-frame GET itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(PROJECT, true, false, "GET")));
        // The same host on another port, with a gesture, is handed to another app through an
        // intent, and true stops the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://obtano.example:8443/", true, true, "GET")));
        assertEquals("https://obtano.example:8443/", nextStartedActivity().getDataString());
        // The messaging link opens outside the app even without a gesture.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://wa.me/31612345678", true, false, "GET")));
        Intent whatsApp = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("https://wa.me/31612345678", whatsApp.getDataString());
        // Each row is the URL, the main-frame flag and the gesture flag, an empty cell meaning
        // false; each is swallowed: true is returned and no activity starts.
        String[][] dropped = {{"https://other.example/", "main", ""}, {"https://other.example/", "", "gesture"},
            {"http://other.example/", "main", "gesture"}, {"https://user@other.example/", "main", "gesture"}};
        for (String[] link : dropped) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(link[0], !link[1].isEmpty(), !link[2].isEmpty(), "GET")));
            assertNull(link[0], nextStartedActivity());
        }
        // checkActivities makes starting an intent fail when no activity resolves it, so the app
        // shows its no-app toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true, "GET")));
        assertEquals("Geen app beschikbaar om de link te openen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpAuthenticationIsRefused() {
        WebView web = webOf(launch(null).get());
        boolean[] cancelled = {false};
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed(String user, String password) { throw new AssertionError("proceeded"); }
        };
        // The handler gets cancelled and proceed would fail the test, so no credentials are ever
        // supplied.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "obtano.example", "Obtano");
        assertTrue(cancelled[0]);
    }

    @Test
    public void backAsksThePageThenConfirmsExit() {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        activity.onBackPressed();
        // Back first asks the page; the value handed to the callback is JSON-quoted, as
        // evaluateJavascript returns strings.
        assertEquals("window.handleAndroidBack ? window.handleAndroidBack() : 'confirm'",
            shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        // A page answer of handled means back was dealt with, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"confirm\"");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Obtano afsluiten?", shadowOf(dialog).getTitle().toString());
        // The negative button closes the dialog and leaves the activity running; idle runs the
        // posted work before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        // Off the app's page the dialog comes at once, and Afsluiten finishes.
        web.loadUrl("https://other.example/");
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an empty photo file must fail to decode, as on a phone
    public void recreationKeepsPageAndPendingIbanPhoto() throws Exception {
        // Clears FileProvider's static root cache so the output URI is built for this test's
        // folder.
        TestSupport.forgetFileProviderRoots();
        ActivityController<MainActivity> controller = launch(PROJECT);
        TestSupport.callBridge(controller.get(), "captureIbanCard");
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));

        // recreate destroys the activity and builds a new one from saved state; the WebView must
        // come back on the project URL with the bridge attached.
        controller.recreate();
        MainActivity recreated = controller.get();
        WebView web = webOf(recreated);
        assertEquals(PROJECT, web.getUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("ObtanoBridge"));
        // The camera answers the new activity: the pending photo is still found, read and deleted.
        shadowOf(recreated).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // The cancelled camera leaves the output file empty, which fails to decode under native
        // graphics, so the page gets the photo error.
        String script = TestSupport.awaitCallback(web, "onIbanError");
        assertTrue(script, script.contains("De foto kon niet worden verwerkt."));
        // The empty file is deleted as well, so the pictures folder ends empty.
        TestSupport.await(() -> recreated.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length == 0);
    }
}
