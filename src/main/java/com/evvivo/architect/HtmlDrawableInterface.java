/*
 * Passes HTML renderer events to native code. Texture updates, navigation checks, load completion
 * and load errors each go through a public method that drops the event while the web view's
 * activity is finishing, then through a private native method. The DrawableWebView instances in
 * HtmlRenderManager call these methods from Java, and @JavascriptInterface also makes them
 * callable from page script when the object is added as a JavaScript interface. The constructor
 * creates the native peer; onDestroy releases it.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.evvivo.common.jni.internal.NativeBinding;

class HtmlDrawableInterface extends ArchitectInterface implements NativeBinding{

    static final String JS_INTERFACE_NAME = "htmlDrawableInterface";

    private final ArchitectWebView webView;

    private long nativePtr;

    static {
        if(!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public HtmlDrawableInterface(final Context context, final ArchitectWebView webView) {
        super(context);
        this.webView = webView;
        createNative();
    }

    @JavascriptInterface
    public void updateHtmlDrawableTexture(final long viewId, final Bitmap newBitmap,  final int textureId) {
        if (!webView.isActivityFinishing()){
            updateHtmlDrawableTextureInternal(viewId,newBitmap, textureId);
        }
    }

    private native void updateHtmlDrawableTextureInternal(long viewId, Bitmap newBitmap,  int textureId);

    @JavascriptInterface
    public boolean onDocumentLocationChange(final long viewId, final String newUrl) {
        if (!webView.isActivityFinishing()) {
            return onDocumentLocationChangeInternal(viewId, newUrl);
        } else {
            // While the activity is finishing, this false answer also makes DrawableWebView stop
            // any navigation that comes after its first page.
            return false;
        }
    }

    private native boolean onDocumentLocationChangeInternal(long viewId, String newUrl);

    @JavascriptInterface
    public void finishedLoading(final long viewId) {
        if (!webView.isActivityFinishing()) {
            finishedLoadingInternal(viewId);
        }
    }

    private native void finishedLoadingInternal(long viewId);

    @JavascriptInterface
    public void errorLoading(final long viewId, final String error) {
        if (!webView.isActivityFinishing()) {
            errorLoadingInternal(viewId, error);
        }
    }

    private native void errorLoadingInternal(long viewId, String error);

    @Override
    String getInterfaceName() {
        return JS_INTERFACE_NAME;
    }

    public void onDestroy() {
        destroyNative();
    }

    private native void setNativeArchitectView(long nativeArchitectView);

    public void connectNative(long architectViewPtr) {
        setNativeArchitectView(architectViewPtr);
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }
}
