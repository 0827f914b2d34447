/*
 * Follows the usage log from consent to upload. setUp fakes a connected Wi-Fi network and points
 * standin.log.dir at a temporary folder, so each upload lands there as a file. answerConsent
 * answers the real consent dialog, and PrintLogger.countUp adds to a counter. Running
 * LogSendIntentService then performs the upload. count reads a counter from the phone's log files
 * and le decodes the same 4-byte little-endian values from the uploaded bytes.
 */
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

import com.epson.iprint.prtlogger2.DriverLogV2_1_Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import epson.common.LicenseAction;
import epson.common.LicenseDialog4Logger;
import standin.PrinterServer;

/**
 * The usage log: the start initialises it, the consent dialog asks, screens count their events,
 * and the log service uploads the log to the stand-in log server (standin.LogServer), whose
 * address the vendor's redirect query gives. Without consent nothing is counted and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageLogJobTest {
    /**
     * A fresh folder per test, so a test sees only its own uploads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The connectivity shadow is set up so the active network is Wi-Fi, connected, with
        // validated internet. Code that checks the connection before sending therefore sees a
        // usable network.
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

        // Points uploads at this test's folder. tearDown clears the property again so it does not
        // leak into other tests.
        System.setProperty("standin.log.dir", folder.getRoot().getPath());
        PrinterServer.start();
        // Runs before any count is taken, so the counting below starts from whatever this call
        // prepares.
        PrintLogger.convertData(context);
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.log.dir");
    }

    @Test
    public void countsAndUploadAfterConsentOnly() throws Exception {
        // Before any answer, consent is still required.
        assertTrue(PrintLogger.invitationRequired(context));
        answerConsent(false);
        // Counted and sent while consent is refused: the counter must stay 0 and the upload folder
        // empty.
        PrintLogger.countUp(context, PrintLogger.TYPE_UI_BUY_INK);
        Robolectric.buildIntentService(LogSendIntentService.class, new Intent()).handleIntent();
        // The low 16 bits of the event type are used as the slot index within counter group 2.
        assertEquals(0, count(2, PrintLogger.TYPE_UI_BUY_INK & 0xffff));
        assertEquals(0, folder.getRoot().list().length);

        answerConsent(true);
        PrintLogger.countUp(context, PrintLogger.TYPE_UI_BUY_INK);
        PrintLogger.countUp(context, PrintLogger.TYPE_UI_BUY_INK);
        Robolectric.buildIntentService(LogSendIntentService.class, new Intent()).handleIntent();
        // Two countUp calls after agreeing give 2; the earlier refused count added nothing.
        assertEquals(2, count(2, PrintLogger.TYPE_UI_BUY_INK & 0xffff));
        File[] uploads = folder.getRoot().listFiles();
        // Exactly one upload: the send run after refusing produced no file.
        assertEquals(1, uploads.length);
        byte[] log = Files.readAllBytes(uploads[0].toPath());
        // the uploaded log carries the phone's counter group 2
        int slot = new DriverLogV2_1_Config().getFixedCounterGroupOffset(2) + (PrintLogger.TYPE_UI_BUY_INK & 0xffff) * 4;
        assertEquals(2, le(log, slot));
    }

    /** The consent dialog, as the home screen shows it, answered by the user. */
    private void answerConsent(boolean agree) {
        // A bare activity is enough to host the dialog. Its callbacks record the answer through
        // PrintLogger.setAgreement.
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
        // Runs work posted by the button click before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of the given slot of fixed-size counter group n (little endian). */
    private int count(int group, int slot) throws Exception {
        // The group's file is the first one under filesDir/prtlogger whose name starts with "dt"
        // and the two-digit group, so group 2 gives "dt02".
        File[] files = new File(context.getFilesDir(), "prtlogger").listFiles(
                (dir, name) -> name.startsWith(String.format("dt%02d", group)));
        // A missing folder or file reads as 0, the same as an untouched counter.
        if (files == null || files.length == 0) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(files[0], "r")) {
            // A file too short to hold the slot also reads as 0. For slot 5 the file needs at
            // least 24 bytes, and the value is read from offset 20.
            if (file.length() < slot * 4 + 4) {
                return 0;
            }
            file.seek(slot * 4L);
            byte[] b = new byte[4];
            file.readFully(b);
            return le(b, 0);
        }
    }

    /**
     * Assembles a little-endian int, lowest byte first. The bytes {2, 0, 0, 0} give 2. The & 0xff
     * keeps a negative byte from sign-extending over the higher bytes.
     */
    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
