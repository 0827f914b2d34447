package epson.scan.lib;

import android.content.Context;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

/**
 * Utility class for ScannerConnection
 *
 **/
public class ScannerConnection {

    /**
     * Disconnect WiFi-Direct Channel if connect to Printer as SimpleAP.
     * Does nothing if connected to other devices.
     * The disconnection process is executed after a few seconds.
     */
    public static void disconnectIfSimpleAp(final Context context, final String threadName) {
        // This blocks the calling thread for five seconds before disconnecting a SimpleAP link, so
        // it must not run on the main thread.
        if(WiFiDirectManager.isSimpleAP(context)) {
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early, and the disconnect still runs.
                e.printStackTrace();
            }

            WiFiDirectManager.disconnect(
                    context,
                    "scanner",
                    threadName
            );
        }
    }
}
