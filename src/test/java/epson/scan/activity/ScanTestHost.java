/*
 * Prepares the shared test environment for the scan tests and helps them drive the app step by
 * step. layDocument writes the two-page TIFF and sets system properties naming it. host starts the
 * printer server and storage, mounts shared storage with its real free space, and sets up Wi-Fi
 * and Wi-Fi Direct. Tests call both in their setup, before any activity is built. started reads
 * the intents the app launched in order, and waitFor moves the main looper forward while the app's
 * own threads work.
 */
package epson.scan.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import epson.print.CommonDefine;
import standin.PrinterServer;
import standin.StorageHost;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** What the scan tests share: the two-page document on the stand-in scanner, and waiting for the app's threads. */
final class ScanTestHost {
    /** Page colours of the document: a red block on page 1, a blue one on page 2 (at 150 dpi, x 100-700, y 100-500). */
    static final int[] PAGE_COLOURS = {0xffff0000, 0xff0000ff};

    private ScanTestHost() {
    }

    /** Writes a two-page A4 document (150 dpi TIFF) and lays it on the stand-in scanner. */
    static File layDocument(int escI) throws Exception {
        // Every call writes a new file in a new temporary folder, so tests never share a document
        // file.
        File doc = new File(Files.createTempDirectory("scan-doc").toFile(), "document.tif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(doc)) {
            writer.setOutput(out);
            // A write sequence puts both pages into one multi-page TIFF, page 1 first.
            writer.prepareWriteSequence(null);
            for (int colour : PAGE_COLOURS) {
                BufferedImage page = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = page.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 1240, 1754);
                g.setColor(new Color(colour));
                // This draws the block at x 100-700 and y 100-500 on a white A4 page of 1240 by
                // 1754 pixels; the tests probe these same ranges.
                g.fillRect(100, 100, 600, 400);
                g.dispose();
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        // The document is given to the scanner only through these properties, so they must be set
        // before a scan starts.
        System.setProperty("standin.scanner.document", doc.getPath());
        System.setProperty("standin.scanner.escI", String.valueOf(escI));
        return doc;
    }

    /**
     * The host as a device has it: the stand-in printer (and so the scanner), shared storage that is
     * mounted with its free space, and Wi-Fi (Robolectric's has no scan results at all).
     */
    static void host() throws Exception {
        // Each call points the documents folder at a new, empty temporary folder.
        System.setProperty("standin.documents.dir", Files.createTempDirectory("documents").toString());
        PrinterServer.start();
        StorageHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's folder constants keep the shared storage of the first test that read them.
        File shared = new File(CommonDefine.DEFAULT_DIR);
        shared.mkdirs();
        // The usable space is counted in 4096-byte blocks and capped at Integer.MAX_VALUE so the
        // int cast cannot overflow. registerStats then reports all of them as free and available.
        int blocks = (int) Math.min(shared.getUsableSpace() / 4096, Integer.MAX_VALUE);
        ShadowStatFs.registerStats(CommonDefine.DEFAULT_DIR, blocks, blocks, blocks);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Setting an empty list makes a Wi-Fi search find nothing rather than get no list at all.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi, so the app sees a network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric forgets its Wi-Fi Direct channel between tests while the app keeps its own.
        WifiP2pManager p2p = (WifiP2pManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE);
        // A new channel is opened on the main looper in every test.
        p2p.initialize(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), null);
    }

    /** The next activity the app started that is the given one (by class name or action); others are passed over. */
    static Intent started(String classOrAction) {
        Intent intent;
        // Each intent checked is taken off the queue, even when it does not match. A later call
        // can never see it, so calls must follow the order the app started things in.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Actions are matched exactly. Explicit intents match by the full class name of their
            // component.
            if (classOrAction.equals(intent.getAction())
                    || (intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        // Reaching the end of the queue without a match fails the test.
        throw new AssertionError(classOrAction + " was not started");
    }

    /** Runs the main looper until the condition holds (the app scans on its own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 100 ms and sleeps 20 ms in real time so the app's
        // threads can run. There are at most 600 rounds, about 12 seconds in real time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One final idle runs whatever the last step posted, even when the condition held from the
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
