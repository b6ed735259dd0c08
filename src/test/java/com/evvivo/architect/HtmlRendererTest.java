/*
 * Robolectric tests that reach the view's private callback handler by reflection and use it to
 * create, restyle, hide and destroy HTML renderers and to draw text bitmaps, then inspect the
 * resulting web views through Robolectric shadows. setUp builds an activity, attaches an
 * ArchitectView, calls onCreate and keeps the view's first child as the container in which
 * create() looks renderers up by id 7. Most engine calls are followed by idling the main looper,
 * so work they post there has run before the assertions.
 */
package com.evvivo.architect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvivo.architect.HtmlRenderManager.DrawableWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlRendererTest {

    private ArchitectView view;
    private CallbackHandler engine;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ArchitectView(activity);
        activity.setContentView(view);
        view.onCreate(new ArchitectStartupConfiguration());
        // The cast assumes the renderer container is the view's first child once onCreate has run.
        container = (FrameLayout) view.getChildAt(0);
        // callbackHandler is private, so it is read by reflection; renaming that field breaks
        // every test in this class.
        Field field = ArchitectView.class.getDeclaredField("callbackHandler");
        field.setAccessible(true);
        engine = (CallbackHandler) field.get(view);
    }

    /**
     * Asks for a 512x256 renderer with id 7 and the given color string, idles the looper so the
     * posted view insertion runs, then finds it by id; the result is null if nothing was added.
     */
    private DrawableWebView create(String color) {
        engine.createHtmlRendererWithHtml(7, "<p>hi</p>", 512, 256, color);
        shadowOf(Looper.getMainLooper()).idle();
        return (DrawableWebView) container.findViewById(7);
    }

    @Test
    public void engineRendersHtmlIntoContainer() {
        DrawableWebView w = create("#FF000080");
        assertEquals(512, w.getLayoutParams().width);
        assertEquals(256, w.getLayoutParams().height);
        // The color string is read as RRGGBBAA, so "#FF000080" moves the trailing 80 to the alpha
        // byte and gives ARGB 0x80FF0000.
        assertEquals(0x80FF0000, shadowOf(w).getBackgroundColor());
        assertEquals("<p>hi</p>", shadowOf(w).getLastLoadDataWithBaseURL().data);
        // With no world page started, the HTML is loaded against the app's asset root.
        assertEquals("file:///android_asset/", shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
        engine.destroyHtmlRenderer(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void sameIdReplacesRendererBasedOnWorldDirectory() throws Exception {
        view.load("http://example.com/w/index.html");
        WebView world = (WebView) view.getChildAt(1);
        // The page start is delivered directly to the world web view's client; the base URL
        // asserted below is derived from this URL.
        shadowOf(world).getWebViewClient().onPageStarted(world, "http://example.com/w/index.html", null);
        DrawableWebView old = create(null);
        DrawableWebView w = create(null);
        assertNotSame(old, w);
        // A second create with the same id 7 yields a new view and still one child, so the old
        // renderer is removed.
        assertEquals(1, container.getChildCount());
        assertEquals("http://example.com/w/", shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
        view.load("https://example.com/s/index.html");
        shadowOf(world).getWebViewClient().onPageStarted(world, "https://example.com/s/index.html", null);
        assertEquals("https://example.com/s/", shadowOf(create(null)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void navigationAfterLoadIsAskedForTheWholeRenderId() {
        // 2^32 + 7 = 4294967303 does not fit in an int, so the assertion fails if the id is
        // narrowed before reaching onDocumentLocationChange.
        long renderId = (1L << 32) + 7;
        List<Long> asked = new ArrayList<>();
        HtmlDrawableInterface recording = new HtmlDrawableInterface(view.getContext(), (ArchitectWebView) view.getChildAt(1)) {
            @Override public boolean onDocumentLocationChange(long viewId, String url) { asked.add(viewId); return true; }
        };
        DrawableWebView w = new DrawableWebView(view.getContext(), renderId, recording, 16, 16);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // Finishing the first load comes first; the page start after it counts as a navigation and
        // is reported.
        client.onPageFinished(w, "about:blank");
        client.onPageStarted(w, "https://example.com/next.html", null);
        assertEquals(List.of(renderId), asked);
    }

    @Test
    public void hidingPausesAndTransformationResumesUploads() {
        DrawableWebView w = create(null);
        assertFalse(w.isTexturePaused());
        engine.setHtmlRendererHidden(7);
        assertTrue(w.isTexturePaused());
        // Even an all-zero 16-float matrix resumes uploads; only the update itself matters.
        engine.updateHtmlRendererTransformation(7, new float[16]);
        assertFalse(w.isTexturePaused());
    }

    @Test
    public void setBackgroundColorTakesShortAndLongForms() {
        DrawableWebView w = create(null);
        engine.callHtmlRendererSetBackgroundColor(7, "#00FF00");
        shadowOf(Looper.getMainLooper()).idle();
        // Six hex digits give an opaque color: "#00FF00" becomes 0xFF00FF00, while "#0000FF80"
        // takes 80 as alpha and becomes 0x800000FF.
        assertEquals(0xFF00FF00, shadowOf(w).getBackgroundColor());
        engine.callHtmlRendererSetBackgroundColor(7, "#0000FF80");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x800000FF, shadowOf(w).getBackgroundColor());
    }

    @Test
    public void textBitmapFillsBufferAndWidensWithText() {
        StyleOptionsFont font = new StyleOptionsFont();
        font.size = 20;
        font.color = 0xFF000000;
        font.text = "ab";
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        int shortWidth = engine.createTextBitmapAsByteArray(null, font, buffer);
        
        // The bitmap is written as 4 bytes per pixel in whole rows, so the bytes written are a
        // multiple of width*4; a width of 30 means a multiple of 120.
        assertTrue(shortWidth > 0 && buffer.position() > 0 && buffer.position() % (shortWidth * 4) == 0);
        font.text = "abcdefgh";
        // Same font and size with more characters must give a wider bitmap.
        assertTrue(engine.createTextBitmapAsByteArray(null, font, buffer) > shortWidth);
    }
}
