package standin;

import com.epson.mobilephone.common.wifidirect.escprLib;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The Java half of stubs/native/escpr-wifidirect.c, the stand-in for the printer's side of the
 * Wi-Fi Direct setup library of com.epson.mobilephone.common.wifidirect.escprLib (a native library
 * of the printer's maker, absent here). It answers for the stand-in printer (StandInPrinter) and
 * its two access points: the setup AP it opens for the phone to join first, and its own Simple AP
 * (Wi-Fi Direct), whose SSID and password it hands over the setup AP. Settings:
 * standin.printer.setup.ssid / standin.printer.setup.password (the setup AP) and
 * standin.printer.ap.ssid / standin.printer.ap.password (the Simple AP; by default the SSID and
 * password the printer derives from its MAC address, as on its NFC tag).
 */
public final class WiFiDirectLibStandIn {

    private static boolean initialized;
    private static volatile boolean cancelled;
    private static boolean wifiDirectStarted;
    /** Seconds the Simple AP stays up without a client: minimum, maximum, current. */
    private static final int AUTO_GO_MIN = 60;
    private static final int AUTO_GO_MAX = 600;
    private static int autoGoTimeout = 300;

    private WiFiDirectLibStandIn() {
    }

    public static String setupSsid() {
        return System.getProperty("standin.printer.setup.ssid", "DIRECT-SETUP-" + StandInPrinter.mac().substring(8));
    }

    public static String setupPassword() {
        return System.getProperty("standin.printer.setup.password", "setup" + StandInPrinter.mac().substring(8));
    }

    public static String apSsid() {
        return System.getProperty("standin.printer.ap.ssid", "DIRECT-" + StandInPrinter.mac().substring(4));
    }

    /** The printer's factory password: 8 characters picked by the MD5 of its MAC address. */
    public static String apPassword() {
        String password = System.getProperty("standin.printer.ap.password");
        if (password != null) {
            return password;
        }
        String table = "0123456789abcdefghijkmnopqrstuvwxyz";
        byte[] seed = new byte[26];
        String mac = StandInPrinter.mac();
        for (int i = 0; i < 6; i++) {
            seed[5 - i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(seed);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(table.charAt((md5[i] & 0xFF) % table.length()));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the printer has been told to start Wi-Fi Direct (epsWrapperStartWifiDirect). */
    public static synchronized boolean wifiDirectStarted() {
        return wifiDirectStarted;
    }

    public static synchronized int autoGoTimeout() {
        return autoGoTimeout;
    }

    public static synchronized int initDriver(int protocol) {
        if (initialized) {
            return escprLib.EPS_ERR_LIB_INTIALIZED;
        }
        initialized = true;
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int releaseDriver() {
        initialized = false;
        return escprLib.EPS_ERR_NONE;
    }

    /**
     * The library's line for the printer:
     * "index||protocol||kind||manufacturer||name||ip||port||mac||id||scanner id||device type||serial".
     */
    public static String find() {
        cancelled = false;
        String mac = StandInPrinter.mac();
        return "0||ESCPR||NET||Stand-in||" + StandInPrinter.name() + "||" + StandInPrinter.address() + "||0||"
                + mac + "||" + StandInPrinter.id() + "||" + StandInPrinter.name() + "?" + mac + "||1||" + StandInPrinter.serial();
    }

    /** Listens for more answers after find, as long as standin.printer.search.ms (at most timeout s). */
    public static int listen(int timeout) {
        long end = System.currentTimeMillis()
                + Math.min(timeout * 1000L, Long.getLong("standin.printer.search.ms", 1500L));
        // The loop only waits until the time runs out or the search is cancelled, and no further
        // printer ever answers, whereas the real library collects replies from the network during
        // this time.
        while (!cancelled && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return cancelled ? escprLib.EPS_FIND_CANCELED : escprLib.EPS_ERR_NONE;
    }

    public static int cancelFind() {
        cancelled = true;
        return escprLib.EPS_ERR_NONE;
    }

    /** The setup AP's SSID and password (known to the library, no network needed). */
    public static int setupConnectStrings(Object strings) {
        set(strings, "ssid", setupSsid());
        set(strings, "password", setupPassword());
        return escprLib.EPS_ERR_NONE;
    }

    /**
     * What the printer tells a phone on its setup AP: its Simple AP and itself. It answers a
     * phone that identifies itself (its engine id).
     */
    public static synchronized int connectStrings(byte[] engineId, Object strings) {
        if (!initialized) {
            return escprLib.EPS_ERR_COMM_ERROR;
        }
        if (engineId == null || engineId.length == 0) {
            return escprLib.EPS_ERR_COMM_ERROR;
        }
        set(strings, "ssid", apSsid());
        set(strings, "password", apPassword());
        set(strings, "friendlyName", StandInPrinter.name());
        set(strings, "modelName", StandInPrinter.name());
        set(strings, "printerIp", StandInPrinter.address());
        set(strings, "serialNo", StandInPrinter.serial());
        set(strings, "printerId", StandInPrinter.id());
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int startWifiDirect(String printerIp) {
        if (!StandInPrinter.answersAt(printerIp)) {
            return escprLib.EPS_ERR_PRINTER_NOT_FOUND;
        }
        // Only a flag is set here, and no access point is actually started, unlike on a real
        // printer.
        wifiDirectStarted = true;
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int getAutoGoTimeout(String ssid, Object info) {
        if (!apSsid().equals(ssid)) {
            return escprLib.EPS_ERR_PRINTER_NOT_FOUND;
        }
        set(info, "min", AUTO_GO_MIN);
        set(info, "max", AUTO_GO_MAX);
        set(info, "cur", autoGoTimeout);
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int setAutoGoTimeout(String printerIp, int seconds) {
        if (!StandInPrinter.answersAt(printerIp)) {
            return escprLib.EPS_ERR_PRINTER_NOT_FOUND;
        }
        autoGoTimeout = Math.max(AUTO_GO_MIN, Math.min(AUTO_GO_MAX, seconds));
        return escprLib.EPS_ERR_NONE;
    }

    /** Fills a field of the library's out-parameter classes (package-private in the app). */
    private static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name.toLowerCase(Locale.US), e);
        }
    }
}
