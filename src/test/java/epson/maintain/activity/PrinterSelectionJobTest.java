/*
 * Drives the maintenance flow end to end: with no current printer, MaintainActivity leads to
 * MaintainPrinterSearchActivity, the test waits for StandInPrinter's name to appear there, follows
 * the "Printer not found?" link, then taps the first list row and waits for MaintainActivity to
 * come back showing that printer. phone() rewrites the shared application's shadows (permissions,
 * Wi-Fi connectivity, no P2P service, keystore), so it has to run before Screens starts any
 * activity. runUntil alternates Screens' own waiting with advancing the main looper clock, so
 * delayed posts still fire. Intents the app sends outside itself are captured by the Screens
 * callback, and closeScreens tears down whatever was opened.
 */
package epson.maintain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.common.wifidirect.WiFiControl;
import com.epson.mobilephone.common.wifidirect.WifiP2pUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Screens;
import standin.AndroidKeyStoreHost;
import standin.StandInPrinter;

/**
 * Select a printer: with none chosen, maintenance opens the search, which finds the stand-in printer
 * (its "Printer not found?" opens a guidance web page); a tap makes it current.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSelectionJobTest {

    /**
     * The phone: location and nearby-device permissions given, on the printer's Wi-Fi network (no
     * other access point in range), no Wi-Fi Direct, an Android keystore.
     */
    public static Application phone() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // The app keeps its Wi-Fi helpers for the process, bound to an earlier test's phone.
        Field p2p = WifiP2pUtils.class.getDeclaredField("instance");
        // The field is not accessible from here, and set(null, null) works only because it is
        // static, so no owning object is needed.
        p2p.setAccessible(true);
        p2p.set(null, null);
        // This singleton is reachable directly, so it is cleared without reflection.
        WiFiControl.instance = null;
        // Granting on the application's shadow makes permission checks made through this context
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        // An empty scan list makes WifiManager report no access points in range.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The legacy NetworkInfo reports a connected, available TYPE_WIFI network with subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to the active network, so the NetworkInfo check and the
        // NetworkCapabilities check both see Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_P2P_SERVICE);
        AndroidKeyStoreHost.install();
        return app;
    }

    /** Runs the app, the main looper's clock going on with real time (the screens post delayed work). */
    public static boolean runUntil(Screens screens, long ms, BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock because the condition can depend on work outside the
        // main looper as well as on posted messages.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each round gives Screens up to 20 ms to meet the condition and returns as soon as it
            // is met.
            if (screens.runUntil(20, condition)) {
                return true;
            }
            // The main looper's clock is then moved 20 ms forward so postDelayed work comes due;
            // without this, delayed messages would not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A last check after the deadline, so a condition met during the final idle still counts.
        return condition.getAsBoolean();
    }

    private Screens screens;

    @After
    public void closeScreens() {
        // The field is still null when the test failed before creating Screens.
        if (screens != null) {
            screens.closeAll();
        }
    }

    @Test
    public void findsTheStandInPrinterAndMakesItCurrent() throws Exception {
        Application app = phone();
        // With the saved current printer cleared, MaintainActivity starts without one, which is
        // what sends it to the search screen.
        MyPrinter.clearCurPrinter(app);
        List<Intent> otherApps = new ArrayList<>();
        // Returning null gives no result back to the app; recording the intent lets the test
        // inspect the browser request.
        screens = new Screens(intent -> {
            otherApps.add(intent);
            return null;
        });
        screens.start(new Intent(app, MaintainActivity.class));

        // Both parts must hold together: the search screen is on top and some view in its window
        // shows the printer's name.
        assertTrue(runUntil(screens, 10000, () -> screens.top() instanceof MaintainPrinterSearchActivity
                && Screens.find(screens.top().getWindow().getDecorView(), StandInPrinter.name()) != null));
        // "Printer not found?" opens its guidance page in a browser.
        screens.top().findViewById(R.id.not_found_printer_epsonsn).performClick();
        // The click only dispatches; runUntil gives the app time to send the view intent out.
        assertTrue(screens.runUntil(2000, () -> !otherApps.isEmpty()));
        assertEquals(Intent.ACTION_VIEW, otherApps.get(0).getAction());
        // The uri is passed as the failure message, and the scheme must be exactly http or https.
        assertTrue(otherApps.get(0).getData().toString(), otherApps.get(0).getData().getScheme().matches("https?"));
        ListView printers = screens.top().findViewById(android.R.id.list);
        // Passing the row's view, position 0 and its adapter id mimics a tap on the first printer
        // found above.
        printers.performItemClick(printers.getChildAt(0), 0, printers.getItemIdAtPosition(0));

        // Up to 20 s to return to MaintainActivity with the chosen printer's name in printer_name.
        assertTrue(runUntil(screens, 20000, () -> screens.top() instanceof MaintainActivity
                && StandInPrinter.name().equals(((TextView) screens.top().findViewById(R.id.printer_name)).getText().toString())));
        // The saved current printer must carry StandInPrinter's id and address, and location 1.
        MyPrinter current = MyPrinter.getCurPrinter(app);
        assertEquals(StandInPrinter.id(), current.getPrinterId());
        assertEquals(StandInPrinter.address(), current.getIp());
        assertEquals(1, current.getLocation());
    }
}
