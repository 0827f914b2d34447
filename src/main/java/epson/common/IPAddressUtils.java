package epson.common;

import java.util.regex.Pattern;

/**
 * Helpers for the printer's address, which may be an IPv4 address, an IPv6 address or a
 * host name, each possibly followed by ":port".
 */
public class IPAddressUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static boolean isIPv4Address(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    /**
     * Joins scheme, host and path into a URL, e.g. ("http", "192.168.0.2", "/x") gives
     * "http://192.168.0.2/x" and ("http", "127.0.0.1:8080", "/x") "http://127.0.0.1:8080/x".
     * An IPv6 address (more than one colon, no brackets yet) is put in brackets.
     */
    public static String buildURL(String scheme, String host, String path) {
        String authority = host;
        if (host.indexOf(':') != host.lastIndexOf(':') && !host.startsWith("[")) {
            authority = "[" + host + "]";
        }
        return scheme + "://" + authority + path;
    }
}
