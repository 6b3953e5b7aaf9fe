/*
 * Drives Website672887's WebView by calling the installed WebViewClient's callbacks by hand
 * instead of loading real pages, then checks the intents, toasts and dialogs that result. setUp
 * builds a fresh activity for each test. Started activities are read back one at a time from the
 * application's shadow queue, so each check must consume the intent its link produced before the
 * next link runs.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Website672887Test {

    private Application app;
    private Website672887 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Website672887.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        // Taken from the shadow, so the tests call the very client the activity installed during
        // setup.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void launcherOpensTheWebsiteWithItsPageAndDrawer() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity is expected, so get(0) below is not an arbitrary choice.
        assertEquals(1, launchers.size());
        Class<?> first = Class.forName(launchers.get(0).activityInfo.name);
        AppCompatActivity launched = (AppCompatActivity) Robolectric.buildActivity(first.asSubclass(AppCompatActivity.class), main).setup().get();

        assertEquals("Website", launched.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/Website672887/index.html",
                shadowOf((WebView) launched.findViewById(R.id.webView1)).getLastLoadedUrl());
        ListView drawer = launched.findViewById(R.id.drawer_list);
        assertEquals(app.getResources().getStringArray(R.array.activity_000_titles).length, drawer.getCount());
        assertEquals("Website", drawer.getItemAtPosition(0));
    }

    @Test
    public void eachLinkSchemeLeadsToItsIntent() {
        // Each row holds the link, the expected action, and the expected scheme plus
        // scheme-specific part. For sms the query is absent from the intent's data and travels as
        // an extra instead, as checked after the loop.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100?body=Hi%20there", Intent.ACTION_VIEW, "sms:+15550100"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:52.37,4.89", Intent.ACTION_VIEW, "geo:52.37,4.89"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
        };
        for (String[] link : links) {
            // True means the client handled the link itself and the WebView must not load it.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getScheme() + ":" + started.getData().getSchemeSpecificPart());
        }
        // The sms link is sent again because the loop already consumed its intent; the
        // percent-decoded body query arrives as the sms_body extra.
        client.shouldOverrideUrlLoading(webView, "sms:+15550100?body=Hi%20there");
        assertEquals("Hi there", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website672887/index.html"));
        Intent inApp = shadowOf(app).getNextStartedActivity();
        assertEquals(Website672887.class.getName(), inApp.getComponent().getClassName());
        assertEquals("/index.html", inApp.getStringExtra("com.mivorio.dev665279.app896739.NAVIGATION_PAGE"));

        // Web links return false and start nothing, leaving the load to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLinkNoAppTakesShowsTheScreensToast() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no
        // activity resolves, which is how the screen's not-found toasts are reached.
        shadowOf(app).checkActivities(true);
        String[][] links = {
                {"tel:+15550100", "No dialer is available"},
                {"mailto:info@example.com", "No e-mail app is set up"},
                {"geo:52.37,4.89", "No app found to show the map location"},
                {"market://details?id=x", "No app found to open the store link"},
                {"smsto:+15550100", "No app found to open the link"},
                {"mivorio://NoSuchScreen/page.html", "Could not open mivorio://NoSuchScreen/page.html"},
        };
        // Each link is still reported as handled, so the WebView never tries to load it after the
        // toast.
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutBlankReplaysTheLastLink() {
        client.shouldOverrideUrlLoading(webView, "tel:+15550100");
        shadowOf(app).getNextStartedActivity();
        // about:blank is not loaded itself; the client replays the last link it saw, here the tel
        // link, so the dial intent starts again.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("+15550100", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());

        client.shouldOverrideUrlLoading(webView, "https://example.com/next");
        client.shouldOverrideUrlLoading(webView, "about:blank");
        // After a web link, replaying loads that link into the WebView, so the last loaded URL is
        // the https page rather than about:blank.
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageShowsRetryWhichReloadsIt() {
        // Records the page being loaded, which later errors are compared against.
        client.onPageStarted(webView, "https://example.com/", null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "https://example.com/other.css");
        // The error belongs to a different URL than the started page, so no retry dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "https://example.com/");
        // An error for the started page blanks the WebView and opens the retry dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the button click runs before the reload is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
    }
}
