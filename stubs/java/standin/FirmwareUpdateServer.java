/*
 * The server is created once and reused afterwards. Its root context answers two paths under a
 * folder built from the printer name and the market id, and /redirect.aspx is handed to LogServer.
 * UPDATE.INF points its ROM1 URL back at the request's Host header. ROM1.bin starts with the
 * header line that FirmwareHandler checks, followed by 64 KiB of generated bytes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's firmware update server (an outside server): it holds one firmware
 * release for the stand-in printer's model and market, version standin.fwupdate.version (default
 * ST02B0), and serves its UPDATE.INF and ROM1.bin. It listens on 127.0.0.1, port
 * standin.fwupdate.port (default 0: a free port). The app asks the update host of its code
 * (FirmwareManager) over plain HTTP, so start() makes this server the JVM's HTTP proxy
 * (http.proxyHost / http.proxyPort, unless already set; 127.* and localhost stay direct). The
 * vendor's redirect query for the usage-log server reaches LogServer through it.
 */
public final class FirmwareUpdateServer {

    private static HttpServer server;

    private FirmwareUpdateServer() {
    }

    public static synchronized String start() {
        if (server == null) {
            try {
                int port = Integer.getInteger("standin.fwupdate.port", 0);
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", FirmwareUpdateServer::handle);
            server.createContext("/redirect.aspx", LogServer::redirect);
            server.start();
            if (System.getProperty("http.proxyHost") == null) {
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            }
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public static String version() {
        return System.getProperty("standin.fwupdate.version", "ST02B0");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String folder = "/" + StandInPrinter.name().replace(' ', '_') + "_model_" + StandInPrinter.MARKET_ID + "/";
        String path = exchange.getRequestURI().getPath();
        byte[] out = null;
        if (path.equals(folder + "UPDATE.INF")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String inf = "VERMAIN:" + version() + ";\r\n"
                    + "VERNET:" + StandInPrinter.NET_VERSION + ";\r\n"
                    + "URLROM1:http://" + host + folder + "ROM1.bin;\r\n";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(new byte[]{'I', 'N', 'F', '1'});
            bytes.write(inf.getBytes(StandardCharsets.US_ASCII));
            out = bytes.toByteArray();
        } else if (path.equals(folder + "ROM1.bin")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(("FIRMWARE " + StandInPrinter.name().replace(' ', '_') + " " + version() + "\n")
                    .getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < 64 * 1024; i++) {
                bytes.write(i * 31 + 7);
            }
            out = bytes.toByteArray();
        }
        exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }
}
