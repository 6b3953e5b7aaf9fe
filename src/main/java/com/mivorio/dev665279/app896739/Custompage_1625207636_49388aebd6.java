package com.mivorio.dev665279.app896739;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage_1625207636_49388aebd6 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together. Geolocation is allowed only when both are
	 * granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION};

	private static MivorioActivity.FeatureChecker featureChecker = new FeatureChecker();
	
	// UI elements
	WebView webView; // The WebView in which the pages are displayed.
	MenuItem refreshMenuItem;

	// State that changes as the user navigates.
	private String currentUrl; // The URL of the main page that is currently loaded.
	private boolean resumed; // Whether the activity is currently resumed.
	int activityLabelId = -1; // The string resource of this screen's label.
	private int lastId = -1;
	private boolean handleUnknownSchemes = true;
	private boolean pageLoading = false;
	
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a method on the WebView.
	 * @param methodName This must be a parameterless method of the WebView.
	 */
	private void callWebViewMethod(String methodName)
	{
		// webView is null after the render process has died.
		if (webView == null) return;
		try
		{
			Class<WebView> wv = WebView.class;
			// getMethod finds only public methods. A missing or failing method is ignored, so the
			// call does nothing.
			Method method = wv.getMethod(methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException ex)
		{
			// Nothing needs to be done.
		}
		catch (IllegalAccessException ex)
		{
			// Nothing needs to be done.
		}
		catch (InvocationTargetException ex)
		{
			// Nothing needs to be done.
		}
	}
	
	protected final void updateRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage_1625207636_49388aebd6_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return featureChecker.isEnabled(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
  	 * Called when the activity is first created. 
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Resolve the label id once; it is reused for the rest of this activity launch.
		if (activityLabelId == -1)
		{
			// -1 marks an unassigned id, so an id assigned once is kept.
			activityLabelId = ActivityStateResolver.resolveId(this);
		}
		
		setToolbarTitle(R.string.Custompage_1625207636_49388aebd6_activity_title);

		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);

		// Use a web chrome client to handle geolocation prompts and database quotas.
		webView.setWebChromeClient(new AppChromeClient());		
	
		if (geolocationEnabled == true)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		// Make sure all pages load in this app's WebView, rather than the system's default
		// browser which then loads in a separate window.
		webView.setWebViewClient(new AppWebViewClient());

		// Configure the web view based on user and designer settings.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable cookies.
        CookieManager.getInstance().setAcceptCookie(true);

		// Enable cookies for local pages (e.g. pages loaded from file:///android_asset)
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		
		// Allow mixed content and enable third party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// Allow locally stored items like HTML5 databases and DOM storage.
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Allow use of flash in the web view.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Enable zooming.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		
		// Make the page fit the view and view fit the page.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Hand file downloads to an external app, falling back to the browser.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Passing the MIME type lets the system pick a handler by content type. If none
				// exists, the URL goes to the browser.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					EmailSender.openUri(webView.getContext(), url);
				}
			}
		});

		// Determine which page should be initially displayed in the web view. This may be given
		// by parameters in variables, or it may be determined by the Bundle, which is restored if
		// available.
		String navigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// The extra may be absent, which gives null. That case is handled below.
			navigationPage = intent.getStringExtra("com.mivorio.dev665279.app896739.NAVIGATION_PAGE");
		}
		
		// Load the first page.
		if (navigationPage != null && navigationPage.equals("") == false)
		{
			// Navigate to the specified page.
			String newPage = "file:///android_asset/Custompage_1625207636_49388aebd6" + navigationPage;
			webView.loadUrl(newPage);
		}
		else if (savedInstanceState != null)
		{
			// Restore the state of the web view.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// Navigate to the default page.
			webView.loadUrl(getString(R.string.Custompage_1625207636_49388aebd6_webview_content));
		}

		final LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adMobLayout, AdSettings.AdPlacement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Allow this activity to report some menu items.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The page may have started loading before the menu existed, so the indicator is applied
		// here.
		if (pageLoading) updateRefreshIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adMobLayout, AdSettings.AdPlacement.CONTENT);
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Navigate back through the WebView history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			// The back key walks WebView history before it leaves the activity.
			webView.goBack();
			return true;
		}

		// Since this isn't from the WebView history, pass it on to the base class.
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Process selected menu items.
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Loading currentUrl rather than calling reload() returns to the failed page
					// after the error handler has put about:blank in its place.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause()
	{
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 matches the requestPermissions calls in AppChromeClient. Other codes, or
		// results with no pending geolocation prompt, go to the base class.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Enforce a strict, relatively simple security policy that if any requested location
		// permission is denied, then the geolocation request will not be allowed.
		boolean success = true;
		// An empty result array counts as a denial, as does any single denied permission.
		if (grantResults.length > 0)
		{
			for (int i : grantResults)
			{
				if (i != PackageManager.PERMISSION_GRANTED)
				{
					success = false;
					break;
				}
			}
		}
		else success = false;

		geoCallback.invoke(geoOrigin, success, false);
		// Clearing the pending request means a later result cannot invoke the same callback twice.
		geoCallback = null;
		geoOrigin = null;
	}

	public void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// Save the state of the web view.
			webView.saveState(outState);
		}
	}

	public void onStart()
	{
		super.onStart();
	}
	
	@Override public void onStop()
	{
		super.onStop();
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	final class AppChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled == true)
			{
				// Allow geolocation right away if both location permissions are already granted.
				if (ContextCompat.checkSelfPermission(Custompage_1625207636_49388aebd6.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage_1625207636_49388aebd6.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED)
				{
					// The last argument is false, so the WebView does not remember the grant and
					// asks again on the next request.
					callback.invoke(origin, true, false);
				}
				else
				{
					// Remember the request until the user has answered the permission prompt.
					geoCallback = callback;
					geoOrigin = origin;

					// True when the user has denied before without blocking further prompts, so an
					// explanation dialog comes first.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1625207636_49388aebd6.this, Manifest.permission.ACCESS_FINE_LOCATION) == true ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1625207636_49388aebd6.this, Manifest.permission.ACCESS_COARSE_LOCATION) == true)
					{
						// Explain why the permission is needed before asking again.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage_1625207636_49388aebd6.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Choosing the negative button denies the page's location
										// request.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without choosing a button also denies the
								// request.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage_1625207636_49388aebd6.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogClick)
								.setNegativeButton(android.R.string.cancel, dialogClick)
								.setOnCancelListener(onCancelListener).create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Custompage_1625207636_49388aebd6.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else
			{
				// With geolocation turned off, every page request is denied.
				callback.invoke(origin, false, false);
			}
		}

		@Override public void onExceededDatabaseQuota(
				String url,
				String databaseIdentifier,
				long quota,
				long estimatedDatabaseSize,
				long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{

			// Grants twice the estimated size, e.g. an estimate of 1,048,576 bytes yields a quota
			// of 2,097,152, leaving room to grow before the next request.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}	
	}
	
	/**
	 * Handles events that come from the web view. 
	 */
	final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";

		private void showLoadErrorDialog(final WebView view, String url) {
			// Only a failure of the current main page gets the dialog. Failed sub-resources carry
			// other URLs and are ignored.
			if (currentUrl != null && currentUrl.equals(url))
			{
				// Clear the WebView to remove the previous load failure screen.
				view.loadUrl("about:blank");

				// Display an error dialog box indicating that the attempt to load the URL
				// failed.
				if (Custompage_1625207636_49388aebd6.this.resumed == false || Custompage_1625207636_49388aebd6.this.isFinishing() == true) return;

				// Create a message that indicates that no connection exists, and gives the user a
				// chance to retry.
				String title = "No Internet connection";
				String message = "Please check your connection and try again.";
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				};
				AlertDialog.Builder connectionFailedMessage = new AlertDialog.Builder(Custompage_1625207636_49388aebd6.this);
				connectionFailedMessage.setTitle(title);
				connectionFailedMessage.setMessage(message);
				connectionFailedMessage.setPositiveButton("Retry", dialogOnClickListener);
				connectionFailedMessage.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				connectionFailedMessage.create().show();
			}
		}

		/**
		 * Launches an external intent built for the given URI and scheme.
		 */
		private boolean launchExternalIntent(final Uri uri, final String scheme)
		{
			// lastUrl is set before launching so that the about:blank path can dispatch this link
			// again.
			lastUrl = uri.toString();
			try {
				Intent intent = EmailSender.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Any launch failure, not only a missing activity, shows the toast and returns
				// false.
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}
		}

		private boolean handleUrlLoad(final WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String newUrl = uri.toString();

			// App links always open outside the WebView. lastUrl is updated even when opening
			// fails.
			if (UriUtils.isAppLink(uri)) {
				if (!EmailSender.tryOpen(Custompage_1625207636_49388aebd6.this, uri)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (handleUnknownSchemes == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			if (handleUnknownSchemes) {
				Uri normalized = null;
				String normalizedUrl = null;
				boolean normalizeFailed = false;
				try {
					// Local URIs stay in the WebView whatever their scheme. Returning false lets
					// it load them.
					if (UriUtils.isWebUri(uri)) {
						// Allow all local URLs, even unknown schemes, to be loaded by the web view.
						lastUrl = newUrl;
						return false;
					}
					normalized = IntentFactory.toFallbackUri(uri);
					normalizedUrl = normalized.toString();
				} catch (Exception e) {
					normalizeFailed = true;
				}

				if (!normalizeFailed) {
					try {
						try {
							// A missing browser only shows a toast. The load is still cancelled
							// and lastUrl becomes the normalized URL.
							EmailSender.openUri(view.getContext(), normalizedUrl);
						} catch (ActivityNotFoundException e) {
							Toast toast = Toast.makeText(getApplicationContext(),
									R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
							toast.show();
						}
						lastUrl = normalizedUrl;
						return true;
					} catch (Exception ex) {
						// Report the failure below.
					}
				}

				// The URL could not be handed to another app; tell the user.
				if (UriUtils.isWebUri(uri)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.decodeForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT);
					toast.show();
				} else if (normalized != null) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayString(normalized)), Toast.LENGTH_SHORT);
					toast.show();
					lastUrl = normalizedUrl;
					return true;
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = newUrl;
				return true;
			}

			// Only reached when handleUnknownSchemes is false, because every path of the block
			// above returns.
			if ("file:///android_asset/webkit/".equals(newUrl)) {
				// Let the web view handle this internal asset URL itself.
				return false;
			} else if ("about:blank".equalsIgnoreCase(newUrl)) {
				// The webView.loadUrl("about:blank") calls above end up here. When this occurs, we
				// want the previous load to continue.
				uri = Uri.parse(lastUrl);
				if (uri != null)
				{
					scheme = uri.getScheme();
				}
				// If the interrupted load was a link handed to another app, rerun that handler
				// instead of loading the link into the WebView.
				boolean handleResult = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
				if (handleResult)
				{
					handleUrlLoad(view, uri);
				}
				else
				{
					// Otherwise resume the page that was being loaded before the blank page
					// replaced it.
					view.loadUrl(lastUrl);
				}
				return true;
			}

			lastUrl = newUrl;
			return false;
		}

		/**
		 * Launches an intent with the given action and URI, showing the given message if no app
		 * can handle it.
		 */
		private boolean startIntentWithFallback(final String action, final Uri uri, final int errorMessageStringId) {
			// Recorded first so that a blank-page interruption can run this intent again.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
                // A message id of 0 means the failure stays silent.
                if (errorMessageStringId != 0) {
				    Toast toast = Toast.makeText(getApplicationContext(), errorMessageStringId, Toast.LENGTH_SHORT);
				    toast.show();
                }
				return false;
			}
		}

		@Override public void onLoadResource(WebView view, String url)
		{
		}

		@Override public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null)
			{
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history means the back key cannot land on the blank page used to wipe a
			// failed load. This also drops all earlier history.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Record the main page that we are in (as opposed to a sub-frame). We use this in case
			// we need to reload the page if the user is told that they have no connection.
			if (url.equals("about:blank") == false) currentUrl = url;
			// onCreateOptionsMenu checks this flag, in case the menu is built after loading has
			// already started.
			pageLoading = true;
			updateRefreshIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showLoadErrorDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showLoadErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView can no longer be used once its renderer is gone, so it is destroyed and
			// the field is nulled. Code that calls it checks for null. Returning true tells the
			// system the app handled the loss.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoad(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true cancels the load, and lastUrl takes
			// that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoad(view, uri);
		}
	}
}
