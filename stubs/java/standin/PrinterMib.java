/*
 * answer splits a request line into at most three space-separated fields and passes it to
 * PrinterWlan to read a network, change the ssid or passphrase, or restart; it is synchronized, so
 * requests apply one at a time.
 */
package standin;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MIB agent of the stand-in printer (StandInPrinter): answers the MIB requests of
 * the stand-in driver (com.epson.mobilephone.common.escpr.EscprLib), which come over the network or
 * through the printer's Bluetooth setup service. A request is one line of UTF-8 text, "GET essid n"
 * (the n-th network the printer sees), "SET name value" (the wireless LAN's ssid, securityType, 0
 * for none, which drops the passphrase, or passphrase) or "RESTART wlan", which restarts the
 * wireless LAN with those settings (PrinterWlan); the answer is the result code (0: done, -1400:
 * refused), and the value asked for on a second line.
 */
public final class PrinterMib {

    public static final int OK = 0;
    public static final int REFUSED = -1400;

    private PrinterMib() {
    }

    public static synchronized byte[] answer(byte[] request) {
        String[] r = new String(request, StandardCharsets.UTF_8).split(" ", 3);
        String value = null;
        int code = REFUSED;
        if (r.length == 3 && r[0].equals("GET") && r[1].equals("essid")) {
            value = PrinterWlan.network(Integer.parseInt(r[2]));
            code = OK;
        } else if (r.length >= 2 && r[0].equals("SET")) {
            code = set(r[1], r.length > 2 ? r[2] : "") ? OK : REFUSED;
        } else if (r.length == 2 && r[0].equals("RESTART") && r[1].equals("wlan")) {
            PrinterWlan.restart();
            code = OK;
        }
        String answer = value == null ? String.valueOf(code) : code + "\n" + value;
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private static boolean set(String name, String value) {
        switch (name) {
            case "ssid":
                PrinterWlan.setSsid(value);
                return true;
            case "securityType":
                if (Integer.parseInt(value) == 0) {
                    PrinterWlan.setPassphrase("");
                }
                return true;
            case "passphrase":
                PrinterWlan.setPassphrase(value);
                return true;
            default:
                return false;
        }
    }
}
