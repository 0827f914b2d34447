/*
 * The configured ssid, passphrase and on-network flag are synchronized static state that reset
 * loads when the class loads. Setting the ssid clears the passphrase, so the ssid must be set
 * first. Only restart recomputes onNetwork, which is true when the passphrase equals the one
 * listed for the ssid, and the reachable networks are read again from their property on every
 * call.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the wireless LAN of the stand-in printer (StandInPrinter): the access points within
 * its reach, the network it is set up for (by its MIB agent, PrinterMib) and whether it is on a
 * network, where searches and probes find it. Settings: standin.printer.wlan.networks, the access
 * points within reach as "SSID=passphrase" separated by ";" (an empty passphrase: an open network;
 * default none); standin.printer.wlan, the network the printer is on when it starts (default: it
 * is on the network already; empty: on none, a new printer waiting for its Wi-Fi setup).
 */
public final class PrinterWlan {

    /** Security types as the printer's Bluetooth setup service reports them for a network name. */
    public static final int SECURITY_OUT_OF_REACH = 0;
    public static final int SECURITY_OPEN = 1;
    public static final int SECURITY_PASSPHRASE = 5;

    private static String ssid;
    private static String passphrase;
    private static boolean onNetwork;

    static {
        reset();
    }

    private PrinterWlan() {
    }

    /** The printer as it starts: on the network that standin.printer.wlan names, or on none. */
    public static synchronized void reset() {
        String start = System.getProperty("standin.printer.wlan");
        ssid = start == null ? "" : start;
        passphrase = "";
        onNetwork = start == null || !start.isEmpty();
    }

    /** Access points within reach, by network name, with their passphrases ("" for an open one). */
    private static Map<String, String> networks() {
        Map<String, String> networks = new LinkedHashMap<>();
        for (String entry : System.getProperty("standin.printer.wlan.networks", "").split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                networks.put(entry.substring(0, eq), entry.substring(eq + 1));
            } else if (!entry.isEmpty()) {
                networks.put(entry, "");
            }
        }
        return networks;
    }

    /** The network's security type: out of reach, open, or with a passphrase of 8 to 63 characters. */
    public static int securityType(String name) {
        String pass = networks().get(name);
        return pass == null ? SECURITY_OUT_OF_REACH : pass.isEmpty() ? SECURITY_OPEN : SECURITY_PASSPHRASE;
    }

    /** The n-th network within reach (from 1), or "" past the last. */
    public static String network(int n) {
        Object[] names = networks().keySet().toArray();
        return n >= 1 && n <= names.length ? (String) names[n - 1] : "";
    }

    public static synchronized boolean onNetwork() {
        return onNetwork;
    }

    /** The network the printer is set up for. */
    public static synchronized String ssid() {
        return ssid;
    }

    /** The passphrase it is set up with. */
    public static synchronized String passphrase() {
        return passphrase;
    }

    static synchronized void setSsid(String name) {
        ssid = name;
        passphrase = "";
    }

    static synchronized void setPassphrase(String pass) {
        passphrase = pass;
    }

    /**
     * Restarts the wireless LAN with its settings: the printer is on the network it is set up for
     * when that is within reach and takes its passphrase, and on none otherwise.
     */
    static synchronized void restart() {
        onNetwork = passphrase.equals(networks().get(ssid));
    }
}
