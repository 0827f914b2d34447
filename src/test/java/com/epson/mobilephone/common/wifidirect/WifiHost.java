/*
 * Sets up the phone's Wi-Fi for the wifidirect tests through Robolectric shadows and the system
 * callbacks the app registers. printerApInRange resets the app's cached helpers and lists the
 * printer's access point in the scan results. join puts the phone on an access point as both
 * WifiInfo and an active ConnectivityManager network. answerNetworkRequests and announceNetwork
 * reach into ShadowConnectivityManager's registered callbacks to answer the app, and runUntil
 * pumps the main looper while background work completes.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;
import standin.WiFiDirectLibStandIn;

/**
 * The phone's Wi-Fi in the tests (the host's, set by the test, never by the app): the stand-in
 * printer's access point in range, and the system answering the app's requests to join it.
 */
final class WifiHost {
    /**
     * join uses the same id for the WifiInfo and the Network, so both describe one connection.
     */
    private static final int NET_ID = 7;
    /**
     * Static so answerNetworkRequests can match request SSIDs against what the last setup put in
     * range.
     */
    private static final List<ScanResult> inRange = new ArrayList<>();

    private WifiHost() {
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The printer's BSSID: its MAC address. */
    static String printerBssid() {
        // Puts a colon after each pair except the last, then lowercases: "AABBCCDDEEFF" becomes
        // "aa:bb:cc:dd:ee:ff".
        return StandInPrinter.mac().replaceAll("(..)(?!$)", "$1:").toLowerCase();
    }

    /** The app keeps its Wi-Fi helpers for the process, bound to the first test's host; each test has a new one. */
    static void reset() throws ReflectiveOperationException {
        // WifiP2pUtils keeps its singleton in a private field, hence the reflection;
        // WiFiControl.instance is reachable from this package. Nulling both makes the next use
        // build new ones.
        Field p2p = WifiP2pUtils.class.getDeclaredField("instance");
        p2p.setAccessible(true);
        p2p.set(null, null);
        WiFiControl.instance = null;
    }

    /** Wi-Fi on, the stand-in printer's Simple AP in the scan results. */
    static void printerApInRange() throws ReflectiveOperationException {
        // Called first, so a test that only uses printerApInRange still gets fresh helpers.
        reset();
        WifiManager wm = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        inRange.clear();
        // A WPA2-PSK access point with the printer's SSID and BSSID at -40 dBm on 2437 MHz, the
        // only entry in the scan results.
        inRange.add(ShadowScanResult.newInstance(WiFiDirectLibStandIn.apSsid(), printerBssid(), "[WPA2-PSK-CCMP][ESS]", -40, 2437));
        shadowOf(wm).setScanResults(inRange);
    }

    /** Wi-Fi on, no access point in range. */
    static void noAccessPointInRange() {
        inRange.clear();
        // Unlike printerApInRange, this does not reset the helpers.
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setScanResults(inRange);
    }

    /** The phone on the access point: its connection info and a connected Wi-Fi network. */
    static Network join(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(NET_ID);
        // COMPLETED supplicant state together with the network id makes the WifiInfo a finished
        // connection, not one in progress.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Network network = ShadowNetwork.newInstance(NET_ID);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager scm = shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
        scm.addNetwork(network, ni);
        // Marked active as well as added, so code asking for the active network sees this Wi-Fi
        // network.
        scm.setActiveNetworkInfo(ni);
        return network;
    }

    /**
     * Answers each pending request for a Wi-Fi network as the system would: joins an access point
     * in range whose SSID and password match, or reports the network unavailable.
     *
     * @return whether a request was pending
     */
    static boolean answerNetworkRequests() throws ReflectiveOperationException {
        // networkCallbacks is read with get(null), so it is static in the shadow and holds every
        // callback the app registered.
        Field field = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
        field.setAccessible(true);
        Map<ConnectivityManager.NetworkCallback, ?> callbacks = (Map<ConnectivityManager.NetworkCallback, ?>) field.get(null);
        boolean answered = false;
        // Iterates a copy because onAvailable or onUnavailable may register or unregister
        // callbacks, which would break iteration over the live map.
        for (Map.Entry<ConnectivityManager.NetworkCallback, ?> e : new ArrayList<>(callbacks.entrySet())) {
            Field req = e.getValue().getClass().getDeclaredField("request");
            req.setAccessible(true);
            NetworkRequest request = (NetworkRequest) req.get(e.getValue());
            // Only requests that name a specific Wi-Fi network are answered; general listeners are
            // left to announceNetwork.
            if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) {
                continue;
            }
            WifiNetworkSpecifier spec = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            String ssid = spec.ssidPatternMatcher.getPath();
            // The pre-shared key is compared with its quotes removed.
            String password = WiFiUtils.removeQuotationsInSSID(spec.wifiConfiguration.preSharedKey);
            ScanResult ap = null;
            // If several scan results share the SSID, the last one wins.
            for (ScanResult r : inRange) {
                if (r.SSID.equals(ssid)) {
                    ap = r;
                }
            }
            // Set for every Wi-Fi request, including refused ones, so the return value means "a
            // request was pending", not "a join succeeded".
            answered = true;
            // Joins only for an access point in range that has the expected SSID and password. Any
            // other SSID, a wrong password or an empty scan list gets onUnavailable.
            if (ap != null && WiFiDirectLibStandIn.apSsid().equals(ssid) && WiFiDirectLibStandIn.apPassword().equals(password)) {
                e.getKey().onAvailable(join(ssid, ap.BSSID));
            } else {
                e.getKey().onUnavailable();
            }
        }
        return answered;
    }

    /** The system tells the app's listeners of Wi-Fi networks that the joined network is up. */
    static void announceNetwork(Network network) throws ReflectiveOperationException {
        Field field = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
        field.setAccessible(true);
        Map<ConnectivityManager.NetworkCallback, ?> callbacks = (Map<ConnectivityManager.NetworkCallback, ?>) field.get(null);
        for (Map.Entry<ConnectivityManager.NetworkCallback, ?> e : new ArrayList<>(callbacks.entrySet())) {
            Field req = e.getValue().getClass().getDeclaredField("request");
            req.setAccessible(true);
            // Listeners without a specifier are told of the network; specifier requests are left
            // alone.
            if (((NetworkRequest) req.get(e.getValue())).getNetworkSpecifier() == null) {
                e.getKey().onAvailable(network);
            }
        }
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (background tasks post to it), at most 20 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The 20 s deadline is on the real clock, and a timeout does not throw, so callers assert
        // the outcome afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each 20 ms step advances the looper's clock by the same time as the real sleep, so
            // delayed posts and background threads move at the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle runs anything posted in the last step before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
