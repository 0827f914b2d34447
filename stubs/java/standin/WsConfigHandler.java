/*
 * Answers SOAP POSTs to a printer configuration endpoint by pulling every ijcp d value and Group
 * id out of the body with regular expressions, then building one reply group per requested group,
 * or a 400 fault for a non-POST, a body without Envelope, or a rejected setup. A SetRequest of the
 * authentication group compares the SHA-256 hex of the admin password plus MAC address with the
 * sent AdminPassword and stores a new session id in the static set. A later web-setup SetRequest
 * must carry that id unless the password is empty, and then switches the static service flag on.
 * That flag and the chosen language persist across requests until reset clears them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the printer's configuration service POST /Epson_WS_Config (SOAP 1.2, the config
 * data of the request templates in assets/soap): GetRequests answer the groups asked for,
 * WEBSETUPDataInfo (the cloud service's state on the printer) and AUTHENTICATIONDataInfo (its admin
 * lock); a SetRequest of AUTHENTICATIONDataInfo logs in as administrator (the SHA-256 of the admin
 * password followed by the printer's MAC address) and gives a session id; a SetRequest of
 * WEBSETUPDataInfo with a valid session id turns the service on, after which WEBSETUPDataInfo
 * reports the registration page of the cloud service (CloudService) as AdminURL. The admin
 * password is the setting standin.printer.admin.password (default "standin-admin"; the printer
 * reports it as its serial-number password when it is the serial number, else as a random one;
 * empty: no admin lock).
 */
public class WsConfigHandler implements HttpHandler {

    private static final String CONFIG_NS = "http://schemas.epson.net/ws/2008/07/config-data";
    private static final Pattern GROUP = Pattern.compile("<(?:\\w+:)?Group id=\"ijcp:(\\w+)\"");
    private static final Pattern VALUE = Pattern.compile("<(?:\\w+:)?d id=\"ijcp:(\\w+)\">([^<]*)<");

    private static final Set<String> sessions = new HashSet<>();
    private static boolean serviceOn;
    private static String setupLanguage = "en-US";

    /** Turns the service off again and ends the admin sessions, as a printer fresh from the factory. */
    public static synchronized void reset() {
        sessions.clear();
        serviceOn = false;
        setupLanguage = "en-US";
    }

    static String adminPassword() {
        return System.getProperty("standin.printer.admin.password", "standin-admin");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        if (!exchange.getRequestMethod().equals("POST") || !body.contains("Envelope")) {
            code = 400;
            answer = fault("s:Sender", "not a SOAP request");
        } else {
            Map<String, String> values = new HashMap<>();
            Matcher v = VALUE.matcher(body);
            while (v.find()) {
                values.put(v.group(1), v.group(2));
            }
            boolean set = body.contains("SetRequest");
            StringBuilder groups = new StringBuilder();
            Matcher g = GROUP.matcher(body);
            String failure = null;
            while (g.find() && failure == null) {
                String group = g.group(1);
                if (group.equals("AUTHENTICATIONDataInfo")) {
                    groups.append(set ? login(values.get("AdminPassword")) : authentication());
                } else if (group.equals("WEBSETUPDataInfo")) {
                    if (set) {
                        failure = webSetup(values);
                    }
                    groups.append(failure == null ? webSetupInfo() : "");
                } else {
                    groups.append("<Group id=\"ijcp:").append(group).append("\" return=\"false\"/>");
                }
            }
            if (failure != null) {
                code = 400;
                answer = fault("s:Sender", failure);
            } else {
                answer = envelope("<" + (set ? "SetResponse" : "GetResponse") + " xmlns=\"" + CONFIG_NS + "\"><Data>"
                        + groups + "</Data></" + (set ? "SetResponse" : "GetResponse") + ">");
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String fault(String code, String subcode) {
        return envelope("<s:Fault><s:Code><s:Value>" + code + "</s:Value><s:Subcode><s:Value>" + subcode
                + "</s:Value></s:Subcode></s:Code></s:Fault>");
    }

    private static String d(String id, String value) {
        return "<d id=\"ijcp:" + id + "\">" + value + "</d>";
    }

    private static String authentication() {
        boolean locked = !adminPassword().isEmpty();
        return "<Group id=\"ijcp:AUTHENTICATIONDataInfo\" return=\"true\">" + d("Version", "1.00")
                + d("AdminLock", locked ? "1" : "0") + d("MACAddress", StandInPrinter.mac())
                + d("AdminDefaultPasswordType", adminPassword().equals(StandInPrinter.serial()) ? "0" : "1")
                + d("PasswordHashType", "1") + "</Group>";
    }

    /** Checks the hash of the admin password and the MAC address; a match opens a session. */
    private static synchronized String login(String hash) {
        boolean ok = sha256(adminPassword() + StandInPrinter.mac()).equals(hash);
        String session = "";
        if (ok) {
            session = UUID.randomUUID().toString();
            sessions.add(session);
        }
        return "<Group id=\"ijcp:AUTHENTICATIONDataInfo\" return=\"true\">" + d("AdminLockAuthResult", ok ? "1" : "0")
                + (ok ? d("AuthSessionID", session) : "") + "</Group>";
    }

    /** Turns the service on; returns the fault's subcode when the admin session is missing. */
    private static synchronized String webSetup(Map<String, String> values) {
        if (!adminPassword().isEmpty() && !sessions.contains(values.get("AuthSessionID"))) {
            return "wec:InvalidAuthSessionID";
        }
        if (values.get("WebSetupLanguage") != null) {
            setupLanguage = values.get("WebSetupLanguage");
        }
        serviceOn = true;
        return null;
    }

    private static synchronized String webSetupInfo() {
        String status = serviceOn ? "2" : "0";
        return "<Group id=\"ijcp:WEBSETUPDataInfo\" return=\"true\">" + d("Version", "1.00") + d("AvailableWebMode", "10")
                + d("WebServerStatus", status) + d("XMPPServerStatus", status) + d("WebSetupResult", serviceOn ? "2" : "0")
                + d("WebSetupLanguage", setupLanguage)
                + (serviceOn ? d("AdminURL", CloudService.registrationUri(StandInPrinter.serial(), setupLanguage).replace("&", "&amp;"))
                + d("PrinterMailAddress", CloudService.printerMail()) : "") + "</Group>";
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
