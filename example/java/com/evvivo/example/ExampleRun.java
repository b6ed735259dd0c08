package com.evvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example Activity under Robolectric and prints what its ArchitectView did. Robolectric's
 * WebView loads no page and runs no JavaScript, so this plays the page events a WebView would send.
 * Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        final ViewGroup architectView = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = null;
        for (int i = 0; i < architectView.getChildCount(); i++) {
            final View child = architectView.getChildAt(i);
            if (child instanceof WebView) {
                webView = (WebView) child;
            }
        }
        final ShadowWebView shadowWebView = shadowOf(webView);
        final ShadowWebView.LoadDataWithBaseURL page = shadowWebView.getLastLoadDataWithBaseURL();
        System.out.println("Page handed to the web view with base " + page.baseUrl + ", " + page.data.length() + " characters");
        System.out.println("Web view visible while loading: " + (webView.getVisibility() == View.VISIBLE));

        final WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, page.baseUrl, null);
        client.onPageFinished(webView, page.baseUrl);
        System.out.println("Web view visible after loading: " + (webView.getVisibility() == View.VISIBLE));

        // the cached JavaScript goes out on the view's executor, then on the UI thread
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JavaScript sent: " + shadowWebView.getLastLoadedUrl());
        System.out.println("architect.js served: " + (client.shouldInterceptRequest(webView, "architect://architect.js").getData() != null));

        client.shouldOverrideUrlLoading(webView, "architectsdk://button?clicked=true");
        controller.pause().stop().destroy();
        System.out.println("Activity destroyed");
    }
}
