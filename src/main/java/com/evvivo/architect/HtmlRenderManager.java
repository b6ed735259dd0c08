/*
 * Keeps the offscreen web views that render HTML into textures for the native engine, one per
 * renderId. Creation, removal, script evaluation, background changes and viewport changes are
 * posted to the UI thread and find the view in container by its int id. setHidden and
 * updateTransformation instead act on the drawableViews map from the calling thread. Each
 * DrawableWebView paints itself into a private bitmap on every draw and passes that bitmap,
 * together with navigation, load and error events, to the shared HtmlDrawableInterface, which
 * forwards them to native code.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class HtmlRenderManager {

    private final FrameLayout container;
    /**
     * The create and destroy paths write this map on the UI thread, but setHidden and
     * updateTransformation read it directly on the calling thread, hence a concurrent map.
     */
    private final Map<Long,DrawableWebView> drawableViews = new ConcurrentHashMap<>();
    private final HtmlDrawableInterface drawableInterface;
    private final Context context;
    final Lock lock = new ReentrantLock();

    public HtmlRenderManager(Context context, FrameLayout container, HtmlDrawableInterface drawableInterface) {
        this.context = context;
        this.drawableInterface = drawableInterface;
        this.container = container;
    }

    public void createRenderer(final long renderId, final String pathToIndexHtml, final int maximumWidth, final int maximumHeight, String backgroundColor) {
        final int backgroundHexColor;
        // Converts an #RRGGBBAA string to Android's #AARRGGBB. For #FF000080 the last two
        // characters, 80, move to the front, giving #80FF0000, a half-transparent red. A null
        // string, or one of seven characters or fewer, falls back to transparent.
        if (backgroundColor != null && backgroundColor.length() > 7) {
            backgroundHexColor = Color.parseColor("#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7));
        }else {
            backgroundHexColor = Color.TRANSPARENT;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The (int) cast keeps only the low 32 bits of renderId as the view id. Any
                // existing view with that id is removed and destroyed first, so a repeated create
                // replaces the renderer, and the map entry is overwritten below.
                if (container.findViewById((int) renderId) != null) {
                    DrawableWebView existingWebView = container.findViewById((int) renderId);
                    container.removeView(existingWebView);
                    existingWebView.destroy();
                }
                final DrawableWebView webView = new DrawableWebView(context, renderId, drawableInterface, maximumWidth, maximumHeight);
                webView.setId((int) renderId);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maximumWidth, maximumHeight);
                webView.setLayoutParams(params);
                webView.setBackgroundColor(backgroundHexColor);
                // loadUrl does not clear pageLoaded, but a new DrawableWebView starts with it
                // false, so this first page loads without native approval.
                webView.loadUrl(pathToIndexHtml);
                container.addView(webView);

                drawableViews.put(renderId, webView);
            }
        });
    }

    public void createRendererWithHtml(final long renderId, final String htmlBody, final int maximumWidth, final int maximumHeight, String backgroundColor, final String lastLoadedUrl) {
        final int backgroundHexColor;
        if (backgroundColor != null && backgroundColor.length() > 7) {
            backgroundHexColor = Color.parseColor("#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7));
        }else {
            backgroundHexColor = Color.TRANSPARENT;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (container.findViewById((int) renderId) != null) {
                    DrawableWebView existingWebView = container.findViewById((int) renderId);
                    container.removeView(existingWebView);
                    existingWebView.destroy();
                }
                final DrawableWebView webView = new DrawableWebView(context, renderId, drawableInterface, maximumWidth, maximumHeight);
                webView.setId((int) renderId);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maximumWidth, maximumHeight);
                webView.setLayoutParams(params);
                webView.setBackgroundColor(backgroundHexColor);
                // Relative references in htmlBody resolve against the directory of the last loaded
                // page when that is a valid network URL: one ending in /ar/index.html yields the
                // prefix up to and including /ar/. Otherwise the asset base URL is used.
                webView.loadDataWithBaseURL((lastLoadedUrl != null && URLUtil.isNetworkUrl(lastLoadedUrl) && URLUtil.isValidUrl(lastLoadedUrl) ? lastLoadedUrl.substring(0,lastLoadedUrl.lastIndexOf("/")+1) : ArchitectWebView.ASSET_BASE_URL), htmlBody, ArchitectWebView.MIME_TYPE_HTML, "UTF-8", null);
                container.addView(webView);

                drawableViews.put(renderId, webView);
            }
        });
    }

    public void destroyRenderer(final long renderId) {
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (container.findViewById((int) renderId) != null) {
                        DrawableWebView existingWebView = container.findViewById((int) renderId);
                        container.removeView(existingWebView);
                        // Unlike the replace step in the create methods, this also drops the map
                        // entry, so later setHidden or updateTransformation calls for the id do
                        // nothing.
                        drawableViews.remove(renderId);
                        existingWebView.destroy();
                    }
                }
            });
        }
    }

    public void evaluateJs(final long renderId, final String jsToEvaluate) {
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (container.findViewById((int) renderId) != null) {
                        DrawableWebView webView = container.findViewById((int) renderId);
                        // The javascript: scheme runs the script inside the renderer's current
                        // page.
                        webView.loadUrl("javascript:" + jsToEvaluate);
                    }
                }
            });
        }
    }

    public void setBackgroundColor(final long renderId, final String colorString) {
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (container.findViewById((int) renderId) != null) {
                        DrawableWebView webView = container.findViewById((int) renderId);
                        int backgroundColor;
                        // Long strings get the same #RRGGBBAA to #AARRGGBB reordering as in
                        // createRenderer. Shorter ones, such as #00FF00, go to Color.parseColor
                        // unchanged.
                        if (colorString.length() > 7) {
                            backgroundColor = Color.parseColor("#" + colorString.substring(colorString.length() - 2, colorString.length()) + colorString.substring(1, 7));
                        }else {
                            backgroundColor = Color.parseColor(colorString);
                        }
                        webView.setBackgroundColor(backgroundColor);
                        // reload restarts the page while pageLoaded is still true, so
                        // onPageStarted asks native code to approve it. invalidate then triggers a
                        // draw that uploads a texture with the new background.
                        webView.reload();
                        webView.invalidate();
                    }
                }
            });
        }
    }

    public void updateTransformation(final long renderId, final float[] uvTransformation) {
        DrawableWebView webView = drawableViews.get(renderId);
        // Showing a renderer resumes texture uploads and requests a redraw. postInvalidate is used
        // because this runs on the caller's thread, not the UI thread. An unknown id or an already
        // running texture leaves everything as it is.
        if (webView != null && webView.isTexturePaused()) {
            webView.setTexturePaused(false);
            webView.postInvalidate();
        }
    }

    public void setHidden(final long renderId) {
        DrawableWebView webView = drawableViews.get(renderId);
        if (webView != null && !webView.isTexturePaused()) {
            webView.setTexturePaused(true);
        }
    }

    public void setViewportSize(final long renderId, final int width, final int height) {
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (container.findViewById((int) renderId) != null) {
                        DrawableWebView webView = container.findViewById((int) renderId);
                        webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                    }
                }
            });
        }
    }

    /**
     * A WebView that draws into its own bitmap rather than onto the screen canvas and hands each
     * frame to native code as a texture.
     */
    static class DrawableWebView extends WebView {

        private final long renderId;
        private final HtmlDrawableInterface drawableInterface;
        private final int textureIndex;

        /**
         * Created in onSizeChanged, so draw relies on a size change having happened before the
         * first frame.
         */
        private Bitmap bitmap = null;
        private Canvas canvas = null;

        /**
         * texturePaused keeps draw from pushing bitmaps to the native side. pageLoaded is set once
         * a page has finished, so later navigations need native approval.
         */
        private boolean texturePaused;
        private boolean pageLoaded;

        public DrawableWebView(final Context context, final long renderId, final HtmlDrawableInterface drawableInterface, final int maximumWidth, final int textureIndex) {
            super(context);

            this.setId((int)renderId);
            this.renderId = renderId;
            this.drawableInterface = drawableInterface;
            this.textureIndex = textureIndex;

            this.texturePaused = false;

            configureSettings();
        }

        @Override
        public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Resetting pageLoaded lets the new content load without asking native code, just like
            // the first page.
            pageLoaded = false;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
        }

        private void configureSettings() {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
            this.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Once a page has finished, every new navigation needs native approval. A
                    // false answer stops it.
                    if (pageLoaded && !drawableInterface.onDocumentLocationChange(renderId, url)) {
                        view.stopLoading();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    pageLoaded = true;
                    drawableInterface.finishedLoading(renderId);
                }

                @Override
                public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                    // hand the error description over to the native side
                    drawableInterface.errorLoading(renderId, description);
                }
            });
        }

        @Override
        public void draw(Canvas canvas) {
            // The bitmap is cleared first so that transparent regions of the page do not keep
            // pixels from the previous frame. The page is then drawn into this.canvas, which wraps
            // the bitmap, instead of into the canvas passed in.
            bitmap.eraseColor(Color.TRANSPARENT);
            super.draw(this.canvas);

            // While paused, the bitmap is still redrawn but is not handed to native code.
            if (!texturePaused) {
                drawableInterface.updateHtmlDrawableTexture(renderId, bitmap, textureIndex);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // The bitmap is reallocated only when the size really changes, and the old one is
            // recycled first. At ARGB_8888 each pixel takes 4 bytes, so a 512 by 512 view holds 1
            // MiB.
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                // PaintFlagsDrawFilter clears the anti-alias flag and sets the dither flag on
                // every paint drawn onto this canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.DITHER_FLAG));
            }

            super.onSizeChanged(w, h, oldW, oldH);
        }

        public void setTexturePaused(boolean value) {
            this.texturePaused = value;
        }

        public boolean isTexturePaused() {
            return this.texturePaused;
        }

        @Override
        public void destroy() {
            // Recycles the bitmap before the WebView tears down; the isRecycled check keeps a
            // second destroy from recycling it twice.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            super.destroy();
        }
    }
}
