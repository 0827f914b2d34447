/*
 * Runs the web print journeys through Screens, whose answerer cancels every intent meant for
 * another app. Before each test PrinterServer is started, the phone is reported as on Wi-Fi with
 * its Wi-Fi Direct service initialised, and PrinterHost.choose is called with the application;
 * afterwards every open screen is closed. The print tests set standin.printer.pages to a fresh
 * folder and count the files in it once the print screens are done. go and webView reach the
 * address field and WebView of whatever screen is on top.
 */
package epson.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import com.epson.iprint.shared.EpsoniPrintSharedActivity;
import com.epson.iprint.shared.WebShareActivityGate;
import epson.print.screen.PrintProgress;
import standin.PrinterHost;
import standin.PrinterServer;

/**
 * Web print (home's Web): an address typed into the web screen is opened and printed; text shared from another
 * app reaches the web screen; pages kept as bookmarks open again. Robolectric's WebView renders no page, so the
 * printed pages are as blank as the host draws them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPrintJobTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent meant for another app is answered with null, which Screens delivers as a
     * cancel; one test replaces this field for a second journey.
     */
    private Screens screens = new Screens(intent -> null);

    @Before
    public void printer() {
        System.setProperty("robolectric.bindRealServices", "true");
        PrinterServer.start();
        // the phone is on Wi-Fi (a print asks whether it is on a mobile network)
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // its Wi-Fi Direct service answers (the app keeps its channel for the whole process)
        app.getSystemService(WifiP2pManager.class).initialize(app, Looper.getMainLooper(), null);
        PrinterHost.choose(app);
    }

    @After
    public void close() {
        screens.closeAll();
    }

    private WebView webView() {
        // Looked up on the top screen, so it is only meaningful while the web screen is on top.
        return screens.top().findViewById(R.id.webview);
    }

    private void go(String address) {
        ((EditText) screens.top().findViewById(R.id.et_url)).setText(address);
        // The Go button is found by its label and clicked through Screens.
        screens.click(app.getString(R.string.str_web_go));
    }

    @Test
    public void typedAddressIsPrinted() throws Exception {
        File pages = temp.newFolder("pages");
        // The folder starts empty; the final assertion expects exactly one page file in it.
        System.setProperty("standin.printer.pages", pages.getPath());
        screens.start(new Intent(app, WebviewActivity.class));
        go("example.com/news");
        assertEquals("http://example.com/news", shadowOf(webView()).getLastLoadedUrl());

        screens.click(app.getString(R.string.str_print));
        // The print preview is ready when it shows page 1 of 1; the second print click, on that
        // screen, sends the job.
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ActivityPrintWeb
                && "1/1".equals(((TextView) screens.top().findViewById(R.id.tv_page_num)).getText().toString())));
        screens.click(app.getString(R.string.str_print));
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof PrintProgress));
        // Progress appears first and the preview returns when the job ends, allowing up to a
        // minute for the print.
        assertTrue(screens.runUntil(60000, () -> screens.top() instanceof ActivityPrintWeb));
        assertEquals(1, pages.list().length);
    }

    @Test
    public void anotherAppsWebActionPrintsAfterTheLicenceAndAnswersIt() throws Exception {
        File pages = temp.newFolder("pages");
        System.setProperty("standin.printer.pages", pages.getPath());
        // The test's own activity is the bottom screen, so results from the app's screens come
        // back to it as they would to another app.
        Caller caller = (Caller) screens.start(new Intent(app, Caller.class));
        // Screens picks this start up from the Caller's shadow on its next step and resolves it to
        // one of the app's screens.
        caller.startActivityForResult(new Intent(EpsoniPrintSharedActivity.ACTION_WEB_PRINT)
                .putExtra("URL", "https://example.net/menu").putExtra("PACKAGE_NAME", "org.example.caller"), 7);
        // the licence agreement comes first
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Agree") != null));
        screens.click("Agree");
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Sending usage data") != null));
        // Declines sending usage data, the last step before the web screen opens.
        screens.click("Disagree");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof WebviewActivity));
        // The address from the URL extra is loaded as given, scheme included.
        assertEquals("https://example.net/menu", shadowOf(webView()).getLastLoadedUrl());

        screens.click(app.getString(R.string.str_print));
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ActivityPrintWeb));
        screens.click(app.getString(R.string.str_print));
        // when the print is over, the screens go back to the calling app with its outcome
        assertTrue(screens.runUntil(60000, () -> screens.top() == caller));
        assertEquals(Activity.RESULT_OK, caller.answer);
        assertEquals(1, pages.list().length);
    }

    @Test
    public void sharedTextReachesTheWebScreen() throws Exception {
        screens.start(new Intent(Intent.ACTION_SEND).setClass(app, WebShareActivityGate.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Worth reading: https://example.org/story?id=7 (from a friend)"));
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof WebviewActivity));
        // Only the address is taken from the text: the words before it and the bracketed note
        // after it are dropped.
        assertEquals("https://example.org/story?id=7", shadowOf(webView()).getLastLoadedUrl());
        screens.closeAll();

        // text without an address is shown as the page itself
        screens = new Screens(intent -> null);
        screens.start(new Intent(Intent.ACTION_SEND).setClass(app, WebShareActivityGate.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Milk & eggs"));
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof WebviewActivity));
        // With no address the text goes in as page data, HTML-escaped: & becomes &amp;.
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("Milk &amp; eggs"));
    }

    @Test
    public void bookmarkedAndVisitedPagesOpenAgain() throws Exception {
        screens.start(new Intent(app, WebviewActivity.class));
        go("https://example.com/a");
        // the host reports the page as loaded
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://example.com/a");
        screens.click(app.getString(R.string.str_add_bookmark));
        go("https://example.com/b");
        // Page b is only visited, never bookmarked, so it is looked for in the history below.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://example.com/b");

        screens.click(app.getString(R.string.str_bookmark));
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof ActivityBookmark));
        // The bookmark list shows the address; clicking it brings the web screen back loading that
        // page.
        screens.click("https://example.com/a");
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof WebviewActivity
                && "https://example.com/a".equals(shadowOf(webView()).getLastLoadedUrl())));

        screens.click(app.getString(R.string.str_history));
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof ActivityHistory));
        screens.click("https://example.com/b");
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof WebviewActivity
                && "https://example.com/b".equals(shadowOf(webView()).getLastLoadedUrl())));
    }

    /** The other app. */
    public static class Caller extends Activity {
        /**
         * Starts at 99, which is neither RESULT_OK nor RESULT_CANCELED, so the assertion proves a
         * result arrived.
         */
        int answer = 99;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            answer = resultCode;
        }
    }
}
