package nl.obtano.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as Android does, and reads what it hands the WebView. */
final class TestSupport {
    static final String HOME = "https://obtano.example/";
    static final String PROJECT = "https://obtano.example/?n=0123456789ab";
    static final String JOIN = "abcdefghijABCDEFGHIJ0123456789-_abcdefghijk";

    private TestSupport() {
    }

    /** Starts MainActivity with the link as intent data, or from the launcher when it is null. */
    static ActivityController<MainActivity> launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls a method of the bridge the page sees, as the page would; it must be exposed to it. */
    static void callBridge(Activity activity, String name, String... arguments) throws Exception {
        Object bridge = shadowOf(webOf(activity)).getJavascriptInterface("ObtanoBridge");
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getDeclaredMethod(name, types);
        assertTrue(name + " is not exposed to the page", method.isAnnotationPresent(JavascriptInterface.class));
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) arguments);
    }

    /** Runs the main looper until the condition holds (OCR and photo work run on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for a page callback whose name starts with the prefix, and returns its script. */
    static String awaitCallback(WebView web, String prefix) throws InterruptedException {
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("window." + prefix));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The arguments of the callback call that a script makes, e.g. onIbanRecognized("NL..."). */
    static JSONArray callbackArguments(String script) throws Exception {
        int open = script.lastIndexOf("&& window.") + 3;
        return new JSONArray("[" + script.substring(script.indexOf('(', open) + 1, script.length() - 1) + "]");
    }

    /** FileProvider caches its roots statically, while each test has a new external files folder. */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Black rows of text on white, each row's cells starting at the given columns, as a photo shows them. */
    static Bitmap drawRows(int width, String[][] rows, int... columns) {
        Bitmap bitmap = Bitmap.createBitmap(width, 90 * rows.length + 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        for (int row = 0; row < rows.length; row++) {
            for (int cell = 0; cell < rows[row].length; cell++) canvas.drawText(rows[row][cell], columns[cell], 90 + row * 90, paint);
        }
        return bitmap;
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
