package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchitectViewTest {

    private ArchitectView view;
    private ArchitectWebView webView;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ArchitectView(activity);
        activity.setContentView(view);
        view.onCreate(new ArchitectStartupConfiguration());
        webView = (ArchitectWebView) view.getChildAt(1);
        view.registerWorldLoadedListener(new ArchitectView.ArchitectWorldLoadedListener() {
            @Override public void worldWasLoaded(String url) { events.add("loaded " + url); }
            @Override public void worldLoadFailed(int errorCode, String description, String failingUrl) { events.add("failed " + errorCode + " " + failingUrl); }
        });
    }

    @Test
    public void loadsWorldFromAssets() throws Exception {
        view.load("world/index.html");
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/world/", data.baseUrl);
        assertTrue(data.data.contains("architect://architect.js"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, data.baseUrl, null);
        client.onPageFinished(webView, data.baseUrl);
        assertEquals(List.of("loaded file:///android_asset/world/"), events);
    }
}
