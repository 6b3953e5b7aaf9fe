/*
 * Hosts one WebView page inside an activity and decides how each link, error, permission prompt
 * and download is handled. onCreate configures the WebView, attaches a ChromeClient and a
 * PageClient, then loads either an asset page named by an intent extra, the saved state, or a URL
 * from resources. PageClient.handleUrl routes every navigation: non-web schemes go to other apps
 * through intents, ordinary links load in place, and lastUrl remembers the last link so an
 * about:blank load can replay it. A failed load of currentUrl is swapped for about:blank and a
 * retry dialog. Geolocation prompts wait in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers them under request code 1.
 */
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

public class Website672896 extends MivorioActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult treats any entry that is
     * not granted as a denial of the whole prompt.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances; only isParentReachable reads it, to query the "material" feature.
     */
    private static FeatureChecker featureChecker = new FeatureChecker();
    WebView webView;
    /**
     * -1 means the id has not been resolved yet; onCreate fills it once.
     */
    int activityLabelId = -1;
    private int lastState = -1;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * When true, sms and smsto links skip their own branch, and every non-web link goes through
     * the fallback-URI branch of handleUrl; web links still load in the WebView.
     */
    private boolean handleExternally = false;
    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * Last URL whose load started, about:blank excluded; the error check, the Retry button and the
     * refresh item all use it.
     */
    private String currentUrl;
    /**
     * Feeds five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use is guarded by a null check.
     */
    MenuItem refreshItem;
    /**
     * Holds a geolocation prompt between the permission request and its answer;
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True between onResume and onPause; showRetryOnError reads it so no dialog is shown while the
     * activity is in the background.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method, an access failure or an exception thrown by the method is dropped silently,
     * and nothing happens once webView is null, as after onRenderProcessGone.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore exception
            } catch (IllegalAccessException e) {
                // ignore exception
            } catch (InvocationTargetException e) {
                // ignore exception
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        ChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long quota, long estimatedDatabaseSize,
                long totalQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current and total quotas; for
            // example, an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow at once; the last
                // argument false means WebView does not remember the answer, so the next prompt
                // asks again.
                if (ContextCompat.checkSelfPermission(Website672896.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website672896.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so the dialog listeners or
                    // onRequestPermissionsResult can answer the page later; a newer prompt
                    // replaces the stored pair.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Android asks for an explanation when the user declined before, so the
                    // rationale dialog runs if either permission needs one.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website672896.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website672896.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        // OK starts the system request, whose answer comes back through
                        // onRequestPermissionsResult; Cancel denies the page right away.
                        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website672896.this,
                                                LOCATION_PERMISSIONS,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or a tap outside also denies, so the
                        // page always gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website672896.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation is needed, so the system request is made directly under
                        // the same code 1.
                        ActivityCompat.requestPermissions(Website672896.this,
                                LOCATION_PERMISSIONS,
                                1);

                    }
                }
            } else {
                // Location is switched off for this activity, so the page is refused without
                // asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Starts empty; each branch of handleUrl that accepts a link records it here so a later
         * about:blank load can replay it.
         */
        String lastUrl = "";

        /**
         * lastUrl is updated before launching, so a later about:blank can dispatch this link
         * again. Returns false after showing a toast if the launch throws.
         */
        private boolean launchIntentForUri(Uri uri, String schemeName) {
            lastUrl = uri.toString();
            try {
                Intent intent = EmailSender.buildIntent(uri, schemeName);
                Website672896.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website672896.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private void showRetryOnError(final WebView view, String url) {
            // Only a failure of the page last started (currentUrl) shows the retry dialog. Errors
            // for any other URL, such as subresources, are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // replace the error page with a blank one
                view.loadUrl("about:blank");

                // about:blank is loaded before this check, so the error page is replaced even when
                // no dialog is shown.
                if (!resumed || isFinishing()) {
                    // Activity is not in the foreground, skip the dialog
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Website672896.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                // Reads currentUrl at click time; the blank page does not overwrite it in
                // onPageStarted, so Retry reloads the page that failed.
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should.
         * Checks run in a fixed order: app links, then the fixed schemes, then the
         * handleExternally branch, then the asset URL, then about:blank, and finally ordinary
         * links. Moving a branch changes which one wins for a URI.
         */
        private boolean handleUrl(WebView view, Uri parsedUri) {
            String scheme = parsedUri.getScheme();
            String url = parsedUri.toString();

            // lastUrl is recorded whether or not the open succeeded, so a following about:blank
            // replays this link.
            if (UriUtils.isAppLink(parsedUri)) {
                // Link handled by the app itself
                if (!EmailSender.tryOpen(Website672896.this, parsedUri)){
                    Toast.makeText(Website672896.this.getApplicationContext(), Website672896.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = parsedUri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; launchAction
                // records the built URI in lastUrl.
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(parsedUri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The launch result is ignored; the link is consumed even if no app opened it.
                launchIntentForUri(IntentFactory.buildUri(parsedUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                // Both are filled only after the web-URI check, so the catch block can tell
                // whether the fallback conversion had already succeeded.
                Uri actualUri = null;
                String actualUrl = null;
                try {
                    // Web links still load in the WebView in this mode; only other schemes are
                    // sent outside.
                    if (UriUtils.isWebUri(parsedUri)) {
                        lastUrl = url;
                        return false;
                    }

                    actualUri = IntentFactory.toFallbackUri(parsedUri);
                    actualUrl = actualUri.toString();
                    try {
                        // A missing app only shows a toast here; the link still counts as handled
                        // and is recorded.
                        EmailSender.openUri(view.getContext(), actualUrl);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Website672896.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = actualUrl;
                    return true;
                } catch (Exception e) {
                    // The link could not be opened, report it
                    if (UriUtils.isWebUri(parsedUri)) {
                        // Every path in this catch block shows a toast and returns true, so the
                        // WebView never loads a link that failed here. A web URI is reported in
                        // decoded form.
                        Toast.makeText(Website672896.this.getApplicationContext(), Website672896.this.getString(R.string.failed_to_open_url, UriUtils.decodeForDisplay(UriUtils.getDisplayString(parsedUri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }

                    // A non-null actualUri means the conversion worked and the open failed later,
                    // so the converted URI is the one reported.
                    if (actualUri != null) {
                        Toast.makeText(Website672896.this.getApplicationContext(), Website672896.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(actualUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = actualUrl;
                        return true;
                    }

                    Toast.makeText(Website672896.this.getApplicationContext(), Website672896.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // When about:blank is requested, lastUrl still holds the previous link. Links
                // with app-handled schemes are dispatched again; anything else is reloaded in the
                // WebView.
                Uri prevUri = Uri.parse(lastUrl);
                boolean supportedScheme = false;
                if (prevUri != null) {
                    String prevScheme = prevUri.getScheme();
                    supportedScheme = "mivorio".equals(prevScheme) ||
                            "tel".equals(prevScheme) ||
                            "mailto".equals(prevScheme) ||
                            "geo".equals(prevScheme) ||
                            "market".equals(prevScheme) ||
                            "vnd.youtube".equals(prevScheme) ||
                            "sms".equals(prevScheme) ||
                            "smsto".equals(prevScheme);
                }
                if (supportedScheme) {
                    // Previous link needs an app, handle it again
                    handleUrl(view, prevUri);
                } else {
                    // Reload the previous url
                    view.loadUrl(lastUrl);
                }
                // True in both cases, because either a new load or an external dispatch has
                // already started.
                return true;
            } else {
                // Ordinary link: the WebView loads it, and it is remembered for replay.
                lastUrl = url;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view,
                android.webkit.WebResourceRequest request) {
            // Used on API 24 and above; unlike the String overload it has no null or empty check
            // before handleUrl.
            Uri parsedUri = request.getUrl();
            return handleUrl(view, parsedUri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                String url) {
            // Null or empty URLs are blocked, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                // Navigation is impossible!
                lastUrl = url;
                return true;
            }

            Uri parsedUri = Uri.parse(url);
            return handleUrl(view, parsedUri);
        }

        /**
         * Records the URI in lastUrl before launching, so about:blank replays it even if the
         * launch fails. An errorResId of 0 suppresses the toast, and the false returned on failure
         * is ignored by every caller shown.
         */
        private boolean launchAction(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website672896.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(Website672896.this.getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh item and flushes cookies to storage
            // after each page.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // about:blank is what showRetryOnError loads over an error, so the whole back history
            // is cleared and Back cannot step onto the blank or failed page.
            if (url.equals("about:blank")) {
                // That was error page, clear the history
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // Skipping about:blank keeps currentUrl on the page that failed, which Retry and
            // refresh reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Both onReceivedError overloads funnel into showRetryOnError, which filters by URL.
            showRetryOnError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // This overload also fires for subresources; comparing with currentUrl keeps those
            // from opening the dialog.
            showRetryOnError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app handled the crash, so the app process is not
            // killed. The dead WebView is destroyed and the field nulled, and the null checks in
            // onKeyDown, onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod depend
            // on that.
            if (Website672896.this.webView != null) {
                Website672896.this.webView.destroy();
                Website672896.this.webView = null;
            }
            return true;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If a load started before the menu existed, the refresh item is expanded now to match the
     * loading flag.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into its layout again once the delayed load fires.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while it can; otherwise, or with no WebView, the
        // default key handling runs.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; any other item goes to the superclass.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // currentUrl is preferred over reload() because the visible page may be the about:blank
            // error page.
            if (currentUrl != null) {
                this.webView.loadUrl(currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    public void onPause() {
        // Pauses the WebView, stops cookie syncing and clears resumed, which stops error dialogs
        // until onResume.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requests made from ChromeClient.
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = true;
                    // All results must be granted, and an empty array, as from an interrupted
                    // request, counts as denial. Example: fine granted and coarse denied gives
                    // false.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }

                    // Answering and then clearing means a later result with no stored prompt falls
                    // through to the superclass.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void onResume() {
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed so error
        // dialogs may show.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes WebView history into the same bundle; onCreate restores it only when no asset
            // page was requested.
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Expands the refresh item to show the loading state; does nothing before the menu exists.
     */
    protected final void startRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website672896_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Parent navigation is available only while the "material" feature is enabled.
        return featureChecker.isEnabled(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        String navPage;
        // super.onCreate runs first, so the layout whose views are looked up below is already set.
        super.onCreate(savedInstanceState);
        // -1 means not yet resolved, so the label id is resolved only once per instance.
        if (this.activityLabelId == -1) {
            this.activityLabelId = ActivityStateResolver.resolveId(this);
        }
        setToolbarTitle(R.string.Website672896_activity_title);
        // Must run before the getInstance calls in onResume, onPause and onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl, so the first navigation already goes
        // through them.
        this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage sits in the app's own data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // From Lollipop on, mixed content follows compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden; with
        // zoomEnabled false, zoom, overview mode and wide viewport are all turned off.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to an app for its MIME type. If no app can view it, the URL
        // is passed to EmailSender.openUri instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website672896.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached only when no activity can view the URL with that MIME type.
                    EmailSender.openUri(Website672896.this.webView.getContext(), url);
                }
            }
        });

        String webContent = "";
        Intent intent = getIntent();
        // A missing extra gives null here, which the check below treats like an empty name.
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev665279.app896739.NAVIGATION_PAGE");
        } else {
            navPage = "";
        }

        if (navPage != null && !navPage.equals("") && isAssetPage("file:///android_asset/Website672896" + navPage)) {
            webContent = "file:///android_asset/Website672896" + navPage;
            this.webView.loadUrl(webContent);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website672896_webview_content));
        }
        // Loads the content ad after the WebView is set up.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private static boolean isAssetPage(String url) {
        // Accepts only file URIs, in any letter case, whose path begins with "/android_asset/".
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null
                || !uri.getPath().startsWith("/android_asset/")) {
            return false;
        }
        // Each path segment is also split on backslashes, and any piece that is ".." after
        // trimming rejects the URL; for example, a segment "a\..\b" yields the piece "..".
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("\\\\")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }
}
