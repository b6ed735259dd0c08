/*
 * Tracks the load state of an ArchitectWebView page and routes its navigation: http and intent
 * links load inside the view, architectsdk links go to URL listeners, other links go to an
 * activity, and both architect.js URLs are served from assets. The flags pageReady,
 * pageLoadStarted and redirecting decide isLoadingFinished, which the web view uses to choose
 * between caching JavaScript calls and running them. Before each load the web view calls reset and
 * setInitNewPage; onPageStarted and onPageFinished then move the flags, and onPageFinished makes
 * the view flush its cached calls and notifies world-loaded listeners.
 */
package com.evvivo.architect;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ArchitectWebViewClient extends WebViewClient {

	private static final String TAG = ArchitectWebViewClient.class.getSimpleName();

	/** set once the page finished loading */
	private boolean pageReady = true;

	/** set when a url is loaded before the current page was ready */
	private boolean redirecting = false;

	/** currently loaded URL used to fire success callbacks */
	private String currentUrl;

	/** boolean telling us if the page load started */
	private boolean pageLoadStarted = false;

	/** boolean telling us if an error occurred during page load */
	private boolean errorOccurred = false;

	/** List of registered listeners */
	private final List<ArchitectView.ArchitectUrlListener> urlListeners = new CopyOnWriteArrayList<ArchitectView.ArchitectUrlListener>();
	private final List<ArchitectView.ArchitectWorldLoadedListener> worldLoadedListeners = new CopyOnWriteArrayList<ArchitectView.ArchitectWorldLoadedListener>();

	public ArchitectWebViewClient() {
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// A navigation that arrives before the current page finished counts as a redirect, so
		// calls cached for the abandoned page are dropped and the next onPageFinished will not
		// flush.
		if (!this.pageReady) {
			redirecting = true;
			((ArchitectWebView)view).clearJSCache();
		}
		try {
			if (url.startsWith("intent://")) {
				/* fixes intent loading */
				view.loadUrl(url.replace("intent://", "http://"));
				return true;
			}
			// HTTP URLs
			else if (url.startsWith("http")) {
				// Returning true cancels the WebView's own navigation; loadArchitectFileFromUrl
				// instead resets the cache directory and load state and reloads the url with the
				// architect-version header.
				pageReady = false;
				((ArchitectWebView)view).loadArchitectFileFromUrl(url);
				return true;
			}
			// first try to catch architectsdk protocol invocation, pass all ARL callbacks to their listeners
			if (url.startsWith("architectsdk://")) {
				for (final ArchitectView.ArchitectUrlListener l:this.urlListeners) {
					l.urlWasInvoked(url);
				}
				return true;
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			final List<ResolveInfo> resInfo = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
			// When the browser package can handle the url it is loaded in this view; otherwise the
			// intent is started, and if that throws the method falls through to return false.
			if (!resInfo.isEmpty()) {
				for (final ResolveInfo info : resInfo) {
					if (info.activityInfo.packageName.equals("com.android.browser")) {
						view.loadUrl(url);
						return true;
					}
				}
				/* intent way */
				try {
					view.getContext().startActivity(intent);
					return true;
				} catch (final Exception e) {
					/* the url is not handled */
				}
			}
		}
		catch (final Exception e) {
			Log.e(ArchitectWebView.TAG, "Error during url loading, " + e.getMessage());
			return false;
		}
		/*
		 * if loading process is interrupted, just reset the correct
		 * flag to force reloading the page
		 */
		pageReady = false;
		return false;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// Either URL gets the script bundled in the assets instead of a network copy.
		if (url.startsWith("architect://architect.js")) {
			return new WebResourceResponse("text/javascript", "UTF-8", ArchitectAssets.openArchitectJs(view.getContext()));
		}
		if (url.startsWith("https://www.evvivo.com/libs/architect.js")) {
			return new WebResourceResponse("text/javascript", "UTF-8", ArchitectAssets.openArchitectJs(view.getContext()));
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		currentUrl = url;
		this.pageReady = false;
		this.pageLoadStarted = true;
		super.onPageStarted(view, url, favicon);
	}

	public String getLastLoadedUrl() {
		return currentUrl;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);

		// For a redirect, the onPageFinished of the abandoned page only clears redirecting, and
		// the next page's onPageFinished sets pageReady and flushes the cached calls.
		if (!redirecting) {
			pageReady = true;
			((ArchitectWebView) view).finishedLoading();
		}
		if (!pageReady || redirecting) {
			redirecting = false;
		}

		if(!errorOccurred) {
			// Listeners hear only the URL last recorded by onPageStarted, and only while no error
			// has been seen since reset.
			if(url.equals(this.currentUrl)) {
				for(final ArchitectView.ArchitectWorldLoadedListener l: worldLoadedListeners) {
					l.worldWasLoaded(url);
				}
			}
		}
	}

	public boolean isLoadingFinished() {
		// setInitNewPage clears pageLoadStarted before a load, so the initial true pageReady alone
		// never counts as finished; onPageStarted must run first.
		return this.pageReady && this.pageLoadStarted;
	}

	public void setInitNewPage() {
		this.pageLoadStarted = false;
	}

	public void registerUrlHandler(final ArchitectView.ArchitectUrlListener handler) {
		// Duplicate listeners are ignored; the copy-on-write lists let callbacks iterate while
		// handlers are added.
		if(!this.urlListeners.contains(handler)) {
			this.urlListeners.add(handler);
		}
	}

	public void registerPageLoadedHandler(final ArchitectView.ArchitectWorldLoadedListener handler) {
		if(!this.worldLoadedListeners.contains(handler)) {
			this.worldLoadedListeners.add(handler);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		errorOccurred = true;
		// errorOccurred stays true until the next reset, so a later onPageFinished for the blank
		// page fires no worldWasLoaded.
		view.loadData("", "", "");
		for(final ArchitectView.ArchitectWorldLoadedListener l: worldLoadedListeners) {
			l.worldLoadFailed(errorCode, description, failingUrl);
		}
	}

	public void reset() {
		this.pageReady = false;
		this.errorOccurred = false;
	}

}
