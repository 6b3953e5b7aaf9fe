/*
 * Shows one web page inside a WebView and sends the links the user taps either to that WebView or
 * to outside apps. The page comes from a bundled asset named in the launching intent, from saved
 * state, or from a URL in a string resource. The inner WebViewClient tests each link against a
 * chain of schemes and stores the last target in lastUrl so that an about:blank load can replay
 * it. It also runs the toolbar refresh spinner and turns failed page loads into a retry dialog.
 * The inner WebChromeClient grows database quotas and answers geolocation prompts, keeping the
 * callback in activity fields until onRequestPermissionsResult supplies the user's answer.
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

public class Website672887 extends MivorioActivity {

    /**
     * Assigned in onCreate and set back to null when the render process dies, so later users check
     * it for null first.
     */
    WebView webView = null;
    /**
     * Null until onCreateOptionsMenu runs, which is why the spinner helpers check it before use.
     */
    MenuItem refreshItem;
    /**
     * A value of -1 means not yet resolved, and onCreate fills it only in that case.
     */
    int activityLabelId = -1;
    /**
     * URL of the last page that began loading, skipping about:blank. Refresh and the error
     * dialog's Retry reload it, and showErrorDialog compares against it to decide whether an error
     * belongs to the main page.
     */
    private String currentUrl;
    private int pendingRequestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch, and any non-web link goes through the
     * fallback branch in handleUrlOverride.
     */
    private boolean useExternalHandler = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built partway through a load can
     * still start the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handler; while it is false,
     * every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The callback and its origin are kept for the length of a runtime permission request.
     * onRequestPermissionsResult answers only when both are non-null, then clears them.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Set by onResume and cleared by onPause so the error dialog is not built while the activity
     * is in the background.
     */
    private boolean resumed;
    /**
     * Both permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so all instances share one checker.
     */
    private static FeatureChecker featureChecker = new FeatureChecker();

    // Calls a WebView lifecycle method by name, ignoring it where unavailable
    private void invokeWebViewMethod(String methodName) {
        // Only a public no-argument method is looked up. An exception thrown inside that method,
        // wrapped as InvocationTargetException, is swallowed as well.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the checker reports the "material" feature
        // enabled for this context.
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website672887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onBackPressed() {
        // With the framework's default key handling this runs only when onKeyDown did not consume
        // the back key, that is, when the WebView has no history or is gone.
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must supply webView1 and contentAdLayout, which onCreate looks up without
        // checking for null.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Expanding the refresh item's action view displays the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Resolved only while the field still holds its initial -1.
        if (activityLabelId == -1) {
            activityLabelId = ActivityStateResolver.resolveId(this);

        }

        setToolbarTitle(R.string.Website672887_activity_title);

        // The sync manager is created here before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are set before any load so the first navigation already passes through
        // them.
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed content mode and third-party cookies are set only from Lollipop on, where these
        // setters exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }


        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in zoom follows the flag while the on-screen zoom buttons stay hidden, leaving
        // pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to ACTION_VIEW with its URL and MIME type. If no activity accepts
        // it, the bare URL goes to EmailSender.openUri instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    EmailSender.openUri(webView.getContext(), url);
                }
            }
        });


        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev665279.app896739.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String targetUrl = "file:///android_asset/Website672887" + navigationPage;
            webView.loadUrl(targetUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website672887_webview_content));
        }
        // The same ad load runs again from onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

    }

    /**
     * Shares currentUrl, pageLoading and resumed with the activity, and holds its own lastUrl,
     * which every branch that settles a target writes.
     */
    final class AppWebViewClient extends WebViewClient {

        /**
         * Returning true keeps the WebView from loading the URI. Returning false lets it load
         * normally. Checks run in order, so a scheme caught by isAppLink never reaches the
         * scheme tests below. lastUrl records the target so an about:blank load can replay it.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Schemes are matched with case-sensitive equals, so a branch below fires only when
            // the scheme is written exactly in lower case.
            String urlScheme = uri.getScheme();
            String url = uri.toString();
            String fallbackUrl = null;

            // Stays null unless the external branch builds a fallback; the catch block uses that
            // to pick which message to show.
            Uri fallbackUri = null;

            // A false result from tryOpen only raises a toast, and the link is consumed either
            // way.
            if (UriUtils.isAppLink(uri)) {
                if (!EmailSender.tryOpen(Website672887.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.getDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // Only the phone number taken from the URI goes into the dial URI, so any other part
            // of the original link is dropped.
            if ("tel".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);

                return true;
            }
            // When useExternalHandler is true, sms links skip this branch and reach the external
            // handling below.
            if (!useExternalHandler && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), urlScheme);
                return true;
            }
            if ("mailto".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }


            if ("vnd.youtube".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode a non-web URI is converted to a fallback and opened outside the
            // app, while a web URI is recorded and left for the WebView to load. Any exception
            // here other than ActivityNotFoundException from the open call lands in the catch.
            if (useExternalHandler) {
                try {
                    if (!UriUtils.isWebUri(uri)) {
                        fallbackUri = IntentFactory.toFallbackUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            EmailSender.openUri(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    lastUrl = url;
                    return false;
                } catch (Exception ex) {
                    // Every path through the catch consumes the link. A web URI shows its decoded
                    // display string, a URI with a fallback reports and records that fallback, and
                    // any other URI reports the original.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.decodeForDisplay(UriUtils
                                                .getDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.getDisplayString(fallbackUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.getDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            // This exact asset path loads in place and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // An about:blank load is consumed and replaced by a replay of lastUrl. If the earlier
            // target's scheme is one of the listed ones, it goes back through handleUrlOverride so
            // the external launch runs again; otherwise lastUrl is loaded in the WebView. For
            // example, after an ordinary https page, lastUrl holds that page and it is reloaded.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri priorUri = Uri.parse(lastUrl);
                boolean handleSpecialUrl = false;
                if (priorUri != null) {
                    String priorScheme = priorUri.getScheme();
                    if ("mivorio".equals(priorScheme)
                            || "tel".equals(priorScheme)
                            || "mailto".equals(priorScheme)
                            || "geo".equals(priorScheme)
                            || "market".equals(priorScheme)
                            || "vnd.youtube".equals(priorScheme)
                            || "sms".equals(priorScheme)
                            || "smsto".equals(priorScheme)) {
                        handleSpecialUrl = true;
                    }
                }
                if (handleSpecialUrl) {
                    // The recursive call's return value is ignored, because the blank load is
                    // consumed by the return below in either case.
                    handleUrlOverride(view, priorUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any link that reaches this point is recorded and loaded in place.
            lastUrl = url;
            return false;
        }


        /**
         * lastUrl is updated before the launch is tried, so a failed launch still counts as the
         * last target. Any exception gives a generic toast and a false result.
         */
        private boolean launchUriIntent(Uri uri, String urlScheme) {
            lastUrl = uri.toString();
            try {
                Intent i = EmailSender.buildIntent(uri, urlScheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }

        }


        /**
         * Follows the same pattern with an action chosen by the caller. An errorMessageId of 0
         * suppresses the toast when the launch fails.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        }

        String lastUrl = "";

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that refresh and Retry reload the real page after the
            // error path has shown a blank one.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            // The spinner is started only when a menu item exists; otherwise onCreateOptionsMenu
            // starts it later using pageLoading.
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after each finished page, so they persist even if the process
            // ends before the next sync.
            CookieSyncManager.getInstance().sync();
            // After a blank error page the whole back history is cleared, not just the blank
            // entry, so Back cannot return to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only failures for the current main page react; errors for other URLs, such as
            // subresources, are ignored. The page is blanked before the lifecycle check, so a
            // background activity is left on a blank page with no dialog.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (!resumed || isFinishing()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Website672887.this);

                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");

                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reads currentUrl at click time, not at the moment the dialog was
                        // built.
                        if (currentUrl != null)
                            view.loadUrl(currentUrl);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Both onReceivedError overloads reduce the error to its failing URL and pass it to
            // the same dialog logic.
            String failingUrl = req.getUrl().toString();
            showErrorDialog(view, failingUrl);
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Nulling the field makes onKeyDown, refresh, saveState and invokeWebViewMethod skip
            // the dead view. Returning true tells the system the app dealt with the crash, so the
            // app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest req) {
            // Both shouldOverrideUrlLoading overloads run through handleUrlOverride.
            Uri uri = req.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed without any load.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(view, uri);
            }
            lastUrl = url;
            return true;
        }
    }

    /**
     * Answers storage and geolocation requests from page content, using the activity's geolocation
     * flag and pending-callback fields.
     */
    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url,
                                                  String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; an estimate of 5 MB, for example,
            // allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The denial is not retained (third argument false), so the page can prompt again
                // later.
                callback.invoke(origin, false, false);
                return;
            }
            // Permission is granted to the page at once only if both fine and coarse location are
            // already held.
            if (ContextCompat.checkSelfPermission(Website672887.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website672887.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback is stored before any request so the rationale dialog and the permission
            // result can both answer it later.
            pendingLocationCallback = callback;
            pendingLocationOrigin = origin;

            // When a rationale is due, a dialog explains it first. OK starts the system request,
            // while Cancel or dismissing the dialog denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Website672887.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Website672887.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String msg = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener handler =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Website672887.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }


                            }
                        };

                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                AlertDialog.Builder builder = new AlertDialog.Builder(Website672887.this);
                builder
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .setOnCancelListener(cancelHandler)
                        .create()
                        .show();


            } else {

                // Without a rationale the system request starts directly, using the same code 1.
                ActivityCompat.requestPermissions(Website672887.this, locationPermissions, 1);
            }


        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history first and leaves the activity only once that
        // history is used up.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // A menu built during a load starts the spinner at once, since onPageStarted found no item
        // to expand.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        // currentUrl is preferred over reload() because after an error the WebView
                        // shows about:blank, and reloading that would not retry the failed page.
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state is what onCreate restores when no navigation page is named.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a stored callback and origin is handled here; every other result goes
        // to the superclass.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean permissionGranted = true;
            // Every entry must be granted, and an empty array counts as a denial. For example,
            // results of granted and then denied give false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }
            pendingLocationCallback.invoke(pendingLocationOrigin,
                    permissionGranted, false);
            // Clearing both fields stops a later result from answering the same callback a second
            // time.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView and cookie syncing are paused together, and resumed is cleared so error
        // dialogs are skipped while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mirror of onPause: the WebView resumes, cookie syncing restarts, and error dialogs
        // are allowed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate into the same container.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }
}
