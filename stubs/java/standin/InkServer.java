/*
 * Builds one TLS context from the PKCS12 keystore, running the JDK's keytool to create the
 * keystore when the file is absent. That same context configures the server and becomes
 * HttpsURLConnection's default socket factory. start() runs its body once and caches address,
 * which redirect() and readyInk() put into every URL they return, so those handlers rely on
 * start() having set it. A keytool or keystore failure surfaces from start() as an unchecked
 * exception, and the server field then stays null.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the vendor's redirect server (the app's go_epson_servername, "/redirect.aspx") and
 * its ink replenishment server ("/sncheck/..."), which can't be had here. One HTTPS server on
 * 127.0.0.1, port standin.ink.port (default 0: a free port). Its key and certificate (for
 * 127.0.0.1) are in the PKCS12 keystore standin.ink.keystore (password "standin"; made with
 * keytool when missing; by default a new one in a temporary folder); start() makes the JVM's HTTPS
 * connections trust that certificate. The setting standin.goepson.server = start()'s address
 * points the app's redirect server at this one.
 * <ul>
 * <li>GET /redirect.aspx?CN2=country&...: 302 to this server's replenishment service of that
 * country, https://127.0.0.1:PORT/readyink/COUNTRY (countries of standin.ink.countries, default
 * GB,FR,DE,IT,ES; others: 302 to the vendor's home page, which the app takes for "no service").</li>
 * <li>GET /readyink/COUNTRY/sncheck/BASE64(serial) with Basic authorization: the offer for that
 * printer as JSON: its landing page https://127.0.0.1:PORT/readyink/COUNTRY/landing (the app adds
 * the serial), the buttons, and the invitation unless the printer is already enrolled
 * (standin.ink.enrolled, comma-separated serials).</li>
 * </ul>
 */
public final class InkServer {
    private static final String PASSWORD = "standin";
    private static HttpsServer server;
    private static String address;

    private InkServer() {
    }

    /** Starts the server once and returns its address "127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server == null) {
            try {
                SSLContext context = sslContext(keystore());
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        Integer.getInteger("standin.ink.port", 0)), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(context));
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/redirect.aspx", InkServer::redirect);
            server.createContext("/readyink/", InkServer::readyInk);
            server.start();
            address = "127.0.0.1:" + server.getAddress().getPort();
        }
        return address;
    }

    private static File keystore() throws IOException, InterruptedException {
        String setting = System.getProperty("standin.ink.keystore");
        File file = setting != null ? new File(setting)
                : new File(java.nio.file.Files.createTempDirectory("standin-ink").toFile(), "ink.p12");
        if (!file.isFile()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "ink", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed for " + file);
            }
        }
        return file;
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static void redirect(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String country = query.getOrDefault("CN2", "");
        List<String> countries = Arrays.asList(System.getProperty("standin.ink.countries", "GB,FR,DE,IT,ES").split(","));
        String location = countries.contains(country)
                ? "https://" + address + "/readyink/" + country
                : "https://www.vendor.example/";
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void readyInk(HttpExchange exchange) throws IOException {
        // /readyink/COUNTRY/sncheck/SERIAL or /readyink/COUNTRY/landing
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // The raw path splits with an empty first element, so "/readyink/GB/sncheck/QUJD" gives
        // five parts with the country at 2 and the serial at 4. That serial decodes to "ABC". Only
        // the presence of the "Basic " prefix is tested, not its credentials.
        if (path.length == 5 && "sncheck".equals(path[3])) {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                send(exchange, 401, "text/plain", "authorization required");
                return;
            }
            String serial;
            try {
                serial = new String(Base64.getDecoder().decode(URLDecoder.decode(path[4], StandardCharsets.UTF_8)),
                        StandardCharsets.US_ASCII);
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "text/plain", "bad serial");
                return;
            }
            boolean enrolled = Arrays.asList(System.getProperty("standin.ink.enrolled", "").split(",")).contains(serial);
            String json = "{\"urlLandingPage\":\"https://" + address + "/readyink/" + path[2] + "/landing\","
                    + "\"showButton\":\"" + (enrolled ? "ReadyInk" : "BuyInk_ReadyInk") + "\","
                    + "\"showInvitation\":" + !enrolled + ",\"appendSerial\":true}";
            send(exchange, 200, "application/json", json);
        } else if (path.length == 4 && "landing".equals(path[3])) {
            send(exchange, 200, "text/html", "<html><body>Ink delivery for your printer</body></html>");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> result = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
