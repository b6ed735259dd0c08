/*
 * Drives ArchitectView under Robolectric through its web view and the shadow WebViewClient,
 * recording listener callbacks as strings in events. setUp builds the view in an Activity and
 * takes the ArchitectWebView as the view's second child. It then registers world-loaded, URL and
 * JSON listeners. The tests cover loading worlds from assets and URLs, load failures, redirects
 * and queued JavaScript. They also cover architectsdk URLs, JSON from the engine, the served
 * architect.js and origin checks.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.evvivo.common.files.internal.FileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ArchitectViewTest {

    private Activity activity;
    private ArchitectView view;
    private ArchitectWebView webView;
    private WebViewClient client;
    /**
     * Each listener appends a short string, so one list comparison checks the order and content of
     * all callbacks.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ArchitectView(activity);
        activity.setContentView(view);
        view.onCreate(new ArchitectStartupConfiguration());
        // Index 1 is cast to ArchitectWebView, so the test depends on the view's child order.
        webView = (ArchitectWebView) view.getChildAt(1);
        client = shadowOf(webView).getWebViewClient();
        view.registerWorldLoadedListener(new ArchitectView.ArchitectWorldLoadedListener() {
            @Override public void worldWasLoaded(String url) { events.add("loaded " + url); }
            @Override public void worldLoadFailed(int errorCode, String description, String failingUrl) { events.add("failed " + errorCode + " " + failingUrl); }
        });
        view.registerUrlListener(url -> events.add("url " + url));
        view.addArchitectJavaScriptInterfaceListener(json -> events.add("json " + json.optString("a")));
    }

    private void finishPage(String url) {
        // Both callbacks are sent in order so the view sees a complete page load for url.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    @Test
    public void loadsWorldFromAssets() throws Exception {
        view.load("world/index.html");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/world/", page.baseUrl);
        assertTrue(page.data.contains("architect://architect.js"));
        // Loading also creates the world's cache directory under FileUtils' root, named by
        // CacheUtils.directoryNameFor.
        assertTrue(new File(new FileUtils(activity).getRootDirectory(), CacheUtils.directoryNameFor("world/index.html")).isDirectory());
        // The web view stays invisible until the page finishes, then becomes visible.
        assertEquals(android.view.View.INVISIBLE, webView.getVisibility());
        finishPage(page.baseUrl);
        assertEquals(android.view.View.VISIBLE, webView.getVisibility());
        assertEquals(List.of("loaded file:///android_asset/world/"), events);
    }

    @Test
    public void missingAssetFailsTheWorld() throws Exception {
        view.load("world/missing.html");
        // A missing asset is reported as ERROR_FILE with the asset URL. A null path throws
        // IOException.
        assertEquals(List.of("failed " + WebViewClient.ERROR_FILE + " file:///android_asset/world/missing.html"), events);
        assertThrows(IOException.class, () -> view.load(null));
    }

    @Test
    public void webViewBuiltWithoutFileStoreLoadsWorlds() throws Exception {
        // Built from only the activity and the view, this web view loads assets with the same base
        // URL.
        ArchitectWebView plain = new ArchitectWebView(activity, view);
        plain.loadArchitectFileFromAssets("world/index.html");
        assertEquals("file:///android_asset/world/", shadowOf(plain).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void redirectWhileLoadingWaitsForTheNextPage() throws Exception {
        view.load("https://example.org/a.html");
        client.onPageStarted(webView, "https://example.org/a.html", null);
        // A new URL while a page is loading is taken over (true), and the first page's finish no
        // longer shows the view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/b.html"));
        client.onPageFinished(webView, "https://example.org/a.html");
        assertEquals(android.view.View.INVISIBLE, webView.getVisibility());
        // Only the finish of the redirect target makes the view visible.
        finishPage("https://example.org/b.html");
        assertEquals(android.view.View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void loadsWorldFromUrlWithVersionHeader() throws Exception {
        view.load("https://example.org/world/index.html");
        assertEquals("https://example.org/world/index.html", shadowOf(webView).getLastLoadedUrl());
        // The architect-version header carries the view's own version string.
        assertEquals(view.getArchitectVersion(), shadowOf(webView).getLastAdditionalHttpHeaders().get("architect-version"));
    }

    @Test
    public void javascriptIsCachedUntilTheWorldHasLoaded() throws Exception {
        view.load("world/index.html");
        // This call is issued before the second load and is missing from the final script, so
        // loading again discards queued calls.
        view.callJavascript("dropped()");
        view.load("world/index.html");
        view.callJavascript("a()");
        view.callJavascript("b()");
        // Nothing is sent to the web view while the world is still loading.
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());
        finishPage("file:///android_asset/world/");
        // The queued script reaches the web view asynchronously. The loop polls up to 50 times, 20
        // ms apart, running the main looper each time, about one second in all.
        for (int i = 0; i < 50 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Queued calls are joined into one setTimeout with delay 0, in call order.
        assertEquals("javascript:setTimeout(function(){{ a(); b(); }},0)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void architectSdkUrlsReachTheUrlListener() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "architectsdk://button?x=1"));
        assertEquals(List.of("url architectsdk://button?x=1"), events);
    }

    @Test
    public void jsonFromTheEngineReachesTheListeners() throws Exception {
        Field field = ArchitectView.class.getDeclaredField("callbackHandler");
        field.setAccessible(true);
        CallbackHandler handler = (CallbackHandler) field.get(view);
        handler.forwardJSONObject("{\"a\":\"b\"}");
        // Malformed JSON reaches no listener and throws nothing, so only one event arrives.
        handler.forwardJSONObject("{not json");
        assertEquals(List.of("json b"), events);
    }

    @Test
    public void servesArchitectJs() {
        // The \A delimiter makes next() return the whole stream as one token.
        Scanner scanner = new Scanner(client.shouldInterceptRequest(webView, "architect://architect.js").getData()).useDelimiter("\\A");
        assertTrue(scanner.next().contains("var AR"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnInvalidOrigin() {
        ArchitectStartupConfiguration configuration = new ArchitectStartupConfiguration();
        // onCreate throws IllegalArgumentException for an origin that
        // ArchitectStartupConfiguration does not accept.
        configuration.setOrigin("UNKNOWN");
        new ArchitectView(activity).onCreate(configuration);
    }
}
