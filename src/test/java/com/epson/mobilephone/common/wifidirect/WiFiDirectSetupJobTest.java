/*
 * Walks the manual Wi-Fi Direct setup through Robolectric, passing each activity's
 * started-for-result intent on to the next. Results are then fed back in reverse order: settings
 * to ActivityControlWiFi, then to ActivityWiFiDirectManual, then to ActivityWiFiDirectStart. setUp
 * gives the app location permission, location, a printer server and the printer's access point in
 * range. A second test checks that the automatic setup button only shows a dialog.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;
import android.content.Context;
import android.location.LocationManager;
import android.net.Network;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import epson.print.R;
import standin.PrinterServer;
import standin.StandInPrinter;
import standin.WiFiDirectLibStandIn;

/**
 * J18: Wi-Fi Direct setup by hand (the path Android 10 and later offer): ActivityWiFiDirectStart ->
 * ActivityWiFiDirectManual -> the Wi-Fi settings, where the user joins the printer's Simple AP ->
 * the printer found on it is handed back to the printer search.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectSetupJobTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("standin.printer.search.ms", "300");
        // The manual screen finds the printer on the joined network through this server before it
        // can return RESULT_OK.
        PrinterServer.start();
        // Location permission and an enabled location service are both set, so neither blocks the
        // Wi-Fi steps.
        shadowOf(WifiHost.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) WifiHost.context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiHost.printerApInRange();
    }

    /**
     * One-element array as an out parameter: the caller keeps the started intent so it can later
     * pass it back with receiveResult. The class check fails fast if the flow went elsewhere.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type, ShadowActivity.IntentForResult[] started) {
        started[0] = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0].intent).setup().get();
    }

    @Test
    public void thePrinterOnTheJoinedAccessPointIsHandedBack() throws Exception {
        ActivityWiFiDirectStart start = Robolectric.buildActivity(ActivityWiFiDirectStart.class).setup().get();
        start.findViewById(R.id.no_lcd).performClick();
        ShadowActivity.IntentForResult[] toManual = new ShadowActivity.IntentForResult[1];
        ActivityWiFiDirectManual manual = next(start, ActivityWiFiDirectManual.class, toManual);
        // The guide for a printer without a screen is a page the app ships.
        String guide = shadowOf((WebView) manual.findViewById(R.id.guidance_webview)).getLastLoadedUrl();
        assertTrue(guide, guide.startsWith("file:///android_asset/"));
        // open throws if the asset is missing, so this proves the loaded page is shipped, not just
        // named.
        manual.getAssets().open(guide.substring("file:///android_asset/".length())).close();

        manual.findViewById(R.id.rlWifiSettings).performClick();
        ShadowActivity.IntentForResult[] toControl = new ShadowActivity.IntentForResult[1];
        ActivityControlWiFi control = next(manual, ActivityControlWiFi.class, toControl);
        // ActivityControlWiFi sends the user straight on to the Wi-Fi settings.
        ShadowActivity.IntentForResult settings = shadowOf(control).getNextStartedActivityForResult();
        assertEquals("android.settings.WIFI_SETTINGS", settings.intent.getAction());

        // In the settings the user joins the printer's network.
        Network network = WifiHost.join(WiFiDirectLibStandIn.apSsid(), WifiHost.printerBssid());
        // Settings return RESULT_CANCELED whatever the user did, so control judges by the joined
        // network.
        shadowOf(control).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Only listeners registered without a network specifier are told; the network request path
        // is not used here.
        WifiHost.announceNetwork(network);
        WifiHost.runUntil(control::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());

        // Each step's result is delivered by hand, from the inside out.
        shadowOf(manual).receiveResult(toControl[0].intent, Activity.RESULT_OK, null);
        WifiHost.runUntil(manual::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());

        // The manual screen's result intent is passed on as the data, which is where the id and ip
        // below come from.
        shadowOf(start).receiveResult(toManual[0].intent, Activity.RESULT_OK, shadowOf(manual).getResultIntent());
        // No looper pumping is needed: start finishes while handling the result.
        assertTrue(start.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        assertEquals(StandInPrinter.id(), shadowOf(start).getResultIntent().getStringExtra("id"));
        assertEquals(StandInPrinter.address(), shadowOf(start).getResultIntent().getStringExtra("ip"));
        assertTrue(shadowOf(start).getResultIntent().getBooleanExtra(ActivityWiFiDirectManual.EXTRA_WIFI_DIRECT_MANUAL, false));
    }

    @Test
    public void theAutomaticSetupIsNotOfferedFromAndroid10On() {
        ActivityWiFiDirectStart start = Robolectric.buildActivity(ActivityWiFiDirectStart.class).setup().get();
        // On this SDK the automatic setup only shows the unavailable dialog.
        start.findViewById(R.id.iprint_connect).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("wifi-direct-setup-unavailable");
        assertEquals(start.getString(R.string.str_wifiDirect_android_10_not_support),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        // Nothing is started, so the user stays on the start screen.
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }
}
