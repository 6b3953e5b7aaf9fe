/*
 * Opens the drawer screen Website672887 and checks where its entries lead, and how the web screens
 * handle links, back presses and renderer loss. pick() clicks the drawer row whose title matches
 * and takes the activity that click started. loadedPage() then builds that screen from the intent
 * and reads the URL its WebView last loaded, so the two chain into one navigation check.
 * Robolectric records started activities instead of showing them, so each check reads them back
 * from the application's shadow.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * This extra names the page a web screen opens at, as a path under its asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev665279.app896739.NAVIGATION_PAGE";

    private Application app;
    private Website672887 home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so the drawer exists before
        // a test picks from it.
        home = Robolectric.buildActivity(Website672887.class).setup().get();
    }

    /** Picks the drawer entry with this title and returns what it started. */
    private Intent pick(String title) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Rows are matched by equals on the item, so the drawer's items must be the title
            // strings themselves.
            if (title.equals(drawer.getItemAtPosition(i))) {
                // No row view is passed, and the position doubles as the id.
                drawer.performItemClick(null, i, i);
                // This returns null if the click started no activity. Each started activity is
                // taken off the queue, so each pick sees only its own.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    private static String loadedPage(Intent intent) throws ClassNotFoundException {
        // The target must be named by an explicit component.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void eachWebScreenFromTheDrawerLoadsItsStartPage() throws Exception {
        assertEquals("file:///android_asset/Website672896/index.html", loadedPage(pick("Web page")));
        assertEquals("file:///android_asset/Custompage_1625207636_49388aebd6/index.html", loadedPage(pick("Custom page")));
    }

    @Test
    public void anInAppLinkOpensTheOtherScreenAtItsPage() throws Exception {
        Activity webPage = Robolectric.buildActivity(Website672896.class).setup().get();
        WebView webView = webPage.findViewById(R.id.webView1);
        // A link in the app's own scheme names a screen's folder and page, and handling it starts
        // that screen at that page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mivorio://Custompage_1625207636_49388aebd6/index.html");
        assertEquals("file:///android_asset/Custompage_1625207636_49388aebd6/index.html",
                loadedPage(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void theWebPageRefusesANavigationPageOutsideItsFolder() throws Exception {
        // A path that climbs out with .. is refused, and the start page loads instead. A plain
        // path to index.html gives the same page, so both checks expect one URL.
        Intent intent = new Intent(app, Website672896.class).putExtra(NAVIGATION_PAGE, "/../Website672887/index.html");
        assertEquals("file:///android_asset/Website672896/index.html", loadedPage(intent));
        // putExtra replaces the earlier value on the same intent.
        intent.putExtra(NAVIGATION_PAGE, "/index.html");
        assertEquals("file:///android_asset/Website672896/index.html", loadedPage(intent));
    }

    @Test
    public void theCustomPageHandsOtherSchemesToAnOutsideApp() {
        Activity page = Robolectric.buildActivity(Custompage_1625207636_49388aebd6.class).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An intent URL is answered by opening its fallback web address, which arrives
        // percent-decoded.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end"));
        assertEquals("https://example.com/scanner", shadowOf(app).getNextStartedActivity().getDataString());
        // A page inside the app's assets returns false, which leaves the WebView to load it
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage_1625207636_49388aebd6/index.html"));

        // From here on Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves, which drives the screen's no-handler path and its toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "zxing://scan/"));
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterTheRendererDiedLeavesEachWebScreen() {
        for (Class<? extends Activity> screen : Arrays.asList(Website672887.class, Website672896.class, Custompage_1625207636_49388aebd6.class)) {
            Activity page = Robolectric.buildActivity(screen).setup().get();
            WebView webView = page.findViewById(R.id.webView1);
            // A true return tells the WebView the screen has dealt with the lost renderer. The
            // back press below must still finish the screen.
            assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
            // Back is sent as a down and up pair, the way a key press arrives.
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), page.isFinishing());
        }
    }

    @Test
    public void theEmailEntryComposesTheConfiguredMail() {
        Intent mail = pick("E-mail");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertEquals("A question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With resolution now checked, runIntent finds no mail app and shows a toast instead of
        // failing.
        shadowOf(app).checkActivities(true);
        new Email29350().runIntent(app);
        assertEquals("No e-mail app is set up", ShadowToast.getTextOfLatestToast());
    }
}
