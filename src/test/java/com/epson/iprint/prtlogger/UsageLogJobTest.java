package com.epson.iprint.prtlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import epson.common.LicenseAction;
import epson.common.LicenseDialog4Logger;

/**
 * The usage log: the start initialises it, the consent dialog asks, screens count their events,
 * and the log service uploads. The log server can't be had here: the query for its address goes
 * to the network (a recording HTTP proxy of the test) and fails. Without consent nothing is
 * counted and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageLogJobTest {
    private Context context;
    private HttpServer network;
    private final List<String> requests = new ArrayList<>();
    private String proxyHost;
    private String proxyPort;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        network = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        network.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        network.start();
        proxyHost = System.setProperty("http.proxyHost", "127.0.0.1");
        proxyPort = System.setProperty("http.proxyPort", String.valueOf(network.getAddress().getPort()));
        PrintLogger.convertData(context);
    }

    @After
    public void tearDown() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        network.stop(0);
    }

    @Test
    public void countsAndUploadAfterConsentOnly() throws Exception {
        assertTrue(PrintLogger.invitationRequired(context));
        answerConsent(false);
        PrintLogger.countUp(context, PrintLogger.TYPE_UI_BUY_INK);
        Robolectric.buildIntentService(LogSendIntentService.class, new Intent()).handleIntent();
        assertEquals(0, count(2, PrintLogger.TYPE_UI_BUY_INK & 0xffff));
        assertTrue(requests.isEmpty());

        answerConsent(true);
        PrintLogger.countUp(context, PrintLogger.TYPE_UI_BUY_INK);
        PrintLogger.countUp(context, PrintLogger.TYPE_UI_BUY_INK);
        Robolectric.buildIntentService(LogSendIntentService.class, new Intent()).handleIntent();
        assertEquals(2, count(2, PrintLogger.TYPE_UI_BUY_INK & 0xffff));
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("http://go.vendor.example/redirect.aspx"));
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The consent dialog, as the home screen shows it, answered by the user. */
    private void answerConsent(boolean agree) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseDialog4Logger.check(home, new LicenseAction() {
            @Override
            public void agreeAction() {
                PrintLogger.setAgreement(true, context);
            }

            @Override
            public void disagreeAction() {
                PrintLogger.setAgreement(false, context);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of the given slot of fixed-size counter group n (little endian). */
    private int count(int group, int slot) throws Exception {
        File[] files = new File(context.getFilesDir(), "prtlogger").listFiles(
                (dir, name) -> name.startsWith(String.format("dt%02d", group)));
        if (files == null || files.length == 0) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(files[0], "r")) {
            if (file.length() < slot * 4 + 4) {
                return 0;
            }
            file.seek(slot * 4L);
            byte[] b = new byte[4];
            file.readFully(b);
            return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        }
    }
}
