package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivo.common.files.internal.FileUtils;
import com.evvivo.tools.compatibility.CompatibilityHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

class ArchitectWebView extends WebView {

	static final String MIME_TYPE_HTML = "text/html";
	static final String ENCODING_UTF8 = "utf-8";
	static final String ASSET_BASE_URL = "file:///android_asset/";

	public static final String TAG = "ArchitectWebView";

	public static final String TAG_LOG = "ARCHITECT.LOG";

	private static final long JS_CALL_THROTTLE_MS = 100;

	private final ArchitectView architectView;

	/** Cache directory of the currently loaded world. */
	private File cacheDir;

	/** Provides the root directory for the cache directories */
	private FileUtils fileStore;

	/** Set once this web view has been paused. */
	private boolean paused;

	Activity activity;

	/** Provides fine grained control over loaded page. **/
	private ArchitectWebViewClient webViewClient;

	/** Cached javascript functions till page loading has finished **/
	private final AbstractQueue<String> jsCalls = new LinkedBlockingQueue<String>();

	/** Runnables that are run on the next resume */
	private final List<Runnable> runnables = new ArrayList<Runnable>();

	/** Set by {@link #startLoading()} and consumed by {@link #finishedLoading()}. */
	private boolean pageLoading;


	/** Used to store the last scroll time **/
	private volatile long lastScroll = -1;

	/** Executor that posts the javascript calls **/
	final ExecutorService javaScriptExecutor = Executors.newSingleThreadExecutor();



	/** Guards the page loading state */
	private final Object stateLock = new Object();


	public ArchitectWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		throw new InvalidParameterException("View can solely be added in-code");
	}

	public ArchitectWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		throw new InvalidParameterException("View can solely be added in-code");
	}

	public ArchitectWebView(Context context, ArchitectView architectView) {
		super(context);
		this.architectView = architectView;
		this.fileStore = new FileUtils(context);
		initialize();
	}


	/**
	 * Use this constructor to set the cache directory for this web view
	 * @param context The context
	 * @param architectView The caller architect view
	 * @param fileStore provider of the cache root directory
	 */
	public ArchitectWebView(Context context, ArchitectView architectView, FileUtils fileStore) {
		super(context);
		this.architectView = architectView;
		this.fileStore = fileStore;
		initialize();
	}

	public void onDestroy() {
		synchronized (this.runnables) {
			this.runnables.clear();
		}
		clearCacheDirectory();
		super.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
		if (isActivityFinishing()) {
			removeJSInterfaces();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		runPendingRunnables();
	}

	private void runPendingRunnables() {
		synchronized (this.runnables) {
			for (final Runnable r : this.runnables) {
				r.run();
			}
			this.runnables.clear();
		}
	}

	@SuppressLint("NewApi")
	private void enableUniversalFileAccess(WebSettings settings ) {
		/* uses reflection, as the method may not be available */
		try {
			final Method universalAccess = settings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
			if (null != universalAccess) {
				universalAccess.invoke(this.getSettings(), true);
			}
		} catch (final Exception e) {
			Log.e("Evvivo SDK", "setAllowUniversalAccessFromFileURLs - exception: " + e.getMessage());
		}
	}

	@SuppressLint("JavascriptInterface")
	public void removeJSInterfaces() {
		this.removeJavascriptInterface("benchmarkInterface");
		this.removeJavascriptInterface("debugInterface");
		this.removeJavascriptInterface("htmlDrawableInterface");
		this.removeJavascriptInterface("PlatformBridge");
		this.getSettings().setJavaScriptEnabled(false);
	}

	private void initialize() {
		/*
		 * Scroll bars overlay the content
		 */
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.paused = false;
		if (getContext() instanceof Activity) {
			this.activity = (Activity) this.getContext();
		} else {
			throw new IllegalStateException("Owner ( getContext() ) of ArchitectWebView must be an Activity");
		}

		this.configureSettings();

		this.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					ArchitectWebView.this.getContext().startActivity(i);
				} catch (final Exception e) {
					Log.w(ArchitectWebView.TAG, "Invalid download, can't start");
				}
			}
		});

		this.webViewClient = new ArchitectWebViewClient();
		this.setWebViewClient(this.webViewClient);
		this.setWebChromeClient(new WebChromeClient());

		/*
		 * Transparent background
		 */
		this.setBackgroundColor(Integer.valueOf("00FFFFFF", 16));
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void enableJavascript() {
		this.getSettings().setJavaScriptEnabled(true);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void configureSettings() {
		final WebSettings webSettings = this.getSettings();
		this.setInitialScale(1);

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		enableUniversalFileAccess(webSettings);


		webSettings.setSavePassword(false);
		CompatibilityHelper.invokeIfAvailable(webSettings, "setMediaPlaybackRequiresUserGesture", false);


		webSettings.setPluginState(WebSettings.PluginState.ON);
		String localeString = "en-gb";
		try {
			localeString = this.getResources().getConfiguration().locale.toString().replace("_", "-").toLowerCase(Locale.getDefault());
		} catch (final Exception e) {
			/* the default locale string is kept */
		}
		webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; "
				+ localeString
				+ " ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

	}

	/**
	 * Loads an Architect world into the WebView.
	 * @param assetFile the path to the 'index.html' for launching the ARchitect World relative to assets folder
	 *
	 * @throws IOException if the asset file name is null
	 */
	public void loadArchitectFileFromAssets(final String assetFile) throws IOException {

		if (null == assetFile) {
			throw new IOException("Asset's file name is null");
		}

		this.prepareCacheDirectory(assetFile);

		this.onBeforeLoad();
		this.startLoading();
		final String completeFile = ArchitectAssets.readAssetFile(assetFile, this.getContext());
		if (completeFile.isEmpty()) {
			this.webViewClient.onReceivedError(this, WebViewClient.ERROR_FILE, "File was not found or file was unreadable.", ArchitectWebView.ASSET_BASE_URL + assetFile);
		} else {
			this.webViewClient.setInitNewPage();
			int positionOfLastSeparator = Math.max(assetFile.lastIndexOf('/'), assetFile.lastIndexOf('\\'));
			String androidAssetURL = ASSET_BASE_URL;
			if (positionOfLastSeparator > 0) {
				androidAssetURL = ASSET_BASE_URL + assetFile.substring(0, positionOfLastSeparator + 1);
			}
			this.loadDataWithBaseURL(androidAssetURL, completeFile, MIME_TYPE_HTML, ArchitectWebView.ENCODING_UTF8, null);
		}

	}

	public void loadArchitectFileFromUrl(final String url) throws IOException {

		if (url != null) {

			this.prepareCacheDirectory(url);
			this.onBeforeLoad();
			this.startLoading();
			this.webViewClient.setInitNewPage();
			this.loadUrl(url, this.createExtraHeaders());
		}

	}

	/**
	 * Prepares the cache directory for the given url under the root directory.
	 * The previous cache directory and an existing one for this url are deleted,
	 * then the directory is created.
	 */
	private void prepareCacheDirectory(final String url) {
		if (url != null && this.getContext() != null) {
			final String path = CacheUtils.directoryNameFor(url);
			final File cacheDirectory = new File(this.fileStore.getRootDirectory(), path);

			// Clear the previously used cache directory
            if (this.cacheDir != null && this.cacheDir.exists()) {
                CacheUtils.deleteRecursively(this.cacheDir);
            }
            this.cacheDir = cacheDirectory;
            if (this.cacheDir.exists()) {
				/* delete contents! */
				CacheUtils.deleteRecursively(this.cacheDir);
			}
			this.cacheDir.mkdir();
		}
	}

	void clearCacheDirectory() {
		if (this.cacheDir != null && this.cacheDir.exists() && this.cacheDir.isDirectory()) {
			CacheUtils.deleteRecursively(this.cacheDir);
		}
	}

	private Map<String, String> createExtraHeaders(){
		final Map<String, String> v = new HashMap<String, String>();
		v.put("architect-version", this.architectView.getArchitectVersion());
		return v;
	}

	void onBeforeLoad() {
		this.architectView.prepareForWorldLoad();
	}

	public boolean isLoadingFinished() {
		return this.webViewClient.isLoadingFinished();
	}

	public synchronized void callJavaScript(final String jsBlock) {
		//Don't make javascript, if activity is not there or getting destroyed due to configuration change
		//Just discard the AR View calls
		if (this.activity != null && !this.activity.isFinishing()) {
			if (!this.isLoadingFinished()) {
				this.cacheJSCall(jsBlock);
			} else {
				Runnable postJavaScript = new Runnable() {
					@Override
					public void run() {
						//Checking if the timer expired or its ok to execute the javascript
						while (ArchitectWebView.this.isRecentlyScrolling()) {
							try {
								Thread.sleep(ArchitectWebView.JS_CALL_THROTTLE_MS);
							} catch (InterruptedException e) {
								Log.e("Javascript executor", "Unexpected Error : " +e.getMessage());
							}
						}
						ArchitectWebView.this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Re-check activity before loading the javascript, as this runs later on the ui thread
									if (ArchitectWebView.this.activity != null && !ArchitectWebView.this.activity.isFinishing()) {
										ArchitectWebView.this.loadUrl("javascript:setTimeout(function(){" + jsBlock + "},0)");
									}
								} catch (Exception e) {
									Log.e(ArchitectWebView.TAG, "Unexpected Error : " + e.getMessage());
								}
							}
						});
					}
				};
				//Run the Javascript posting code in a separate thread
				javaScriptExecutor.execute(postJavaScript);
			}
		}
	}

	/**
	 * This checks if the scroll timer is expired or not
	 * @return true if the last scroll happened within the throttle time
	 */
	boolean isRecentlyScrolling() {
		return System.currentTimeMillis() - this.lastScroll <= JS_CALL_THROTTLE_MS;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldL, int oldT) {
		super.onScrollChanged(l, t, oldL, oldT);
		this.lastScroll = System.currentTimeMillis();
	}

	/**
	 * called by client classes everytime a javascript call was done before paged loading was finished
	 * @param javaScriptStatements new javascript statement like e.g. 'updatePoi()'
	 */
	public void cacheJSCall(final String javaScriptStatements) {
		this.jsCalls.offer(javaScriptStatements);
	}

	/**
	 * applies cached javascript calls
	 */
	public void finishedLoading() {
		final boolean pageLoadingSnapshot;
		synchronized (this.stateLock) {
			pageLoadingSnapshot = this.pageLoading;
			this.pageLoading = false;
		}
		if (pageLoadingSnapshot) {
			this.architectView.loadingFinished();
		}
		final StringBuilder sb = new StringBuilder("{ ");
		while (this.jsCalls.peek() != null) {
			sb.append(this.jsCalls.poll()).append("; ");
		}
		sb.append("}");
		this.callJavaScript(sb.toString());
	}

	/**
	 * Clears the jsCache
	 */
	public void clearJSCache() {
		synchronized (this.jsCalls) {
			this.jsCalls.clear();
		}
	}


	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if(event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			// this is a workaround needed for touch-events handling by the webviews
			final int y = this.getScrollY();
			this.scrollTo(this.getScrollX(), this.getScrollY()+1);
			this.scrollTo(this.getScrollX(), y);
		}
		return super.onTouchEvent(event);
	}


	public boolean isActivityFinishing() {
		return this.paused && ((this.activity == null) || (this.activity.isFinishing()));
	}

	public void startLoading() {
		synchronized (this.stateLock) {
			this.pageLoading = true;
		}
		this.webViewClient.reset();
		this.architectView.loadingStarted();
	}

	public void registerWorldLoadedHandler(ArchitectView.ArchitectWorldLoadedListener listener) {
		if (this.webViewClient != null) {
			this.webViewClient.registerPageLoadedHandler(listener);
		}
	}

	public void registerUrlHandler(ArchitectView.ArchitectUrlListener listener) {
		if (this.webViewClient != null) {
			this.webViewClient.registerUrlHandler(listener);
		}
	}

	public String getLastLoadedUrl() {
		return this.webViewClient.getLastLoadedUrl();
	}

	/**
	 * Listener for the result of a javascript call.
	 *
	 * @param <T> the type returned by javascript function if applicable
	 */
	public interface ResultListener<T> {
		/**
		 * Callback for javascript call result
		 *
		 * @param result the result value of the javascript call
		 */
		void onResultSuccess(final T result);
	}
}
