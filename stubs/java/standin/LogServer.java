/*
 * Holds the registered phone ids in an in-memory set shared by both POST calls, so upload_data is
 * accepted only after user_registration has added the same id during this JVM's run. The server is
 * started on demand by redirect() through start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's usage-log server (an outside server) and its entry on the vendor's
 * redirect server. The app (LoggerServerAccess) asks the redirect address of its code over plain
 * HTTP, which reaches the firmware update server as the JVM's HTTP proxy (FirmwareUpdateServer);
 * its /redirect.aspx is redirect() here: a query for the log server (CTI=24) gets a 302 to this
 * server, http://127.0.0.1:PORT/ (port standin.log.port, default 0: a free one), any other a 302
 * to the vendor's home page, which the app takes for "no server". The app adds the call's name:
 * <ul>
 * <li>GET status?dev_id=&os_info=&con_id=COUNTRY: whether the log of that country is collected
 * (standin.log.countries, comma-separated; default: every country).</li>
 * <li>POST user_registration: the main header with the phone's new id (16 bytes at 62); the id is
 * registered (a known one: "duplicated user").</li>
 * <li>POST upload_data: the main header with the id (16 bytes at 63), the sizes of the data type
 * header and of the log, that header, the log. A registered phone's log is kept as the file
 * ID-TIME.log in the folder standin.log.dir (default $TMPDIR/standin-log).</li>
 * </ul>
 * Each answer is two lines, as the app reads them: OK or NG, then the status code.
 */
public final class LogServer {
    private static HttpServer server;
    private static final Set<UUID> USERS = ConcurrentHashMap.newKeySet();

    private LogServer() {
    }

    /** Starts the server once and returns its address "127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        Integer.getInteger("standin.log.port", 0)), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", LogServer::handle);
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The folder the uploaded logs are kept in. */
    public static File folder() {
        return new File(System.getProperty("standin.log.dir",
                new File(System.getProperty("java.io.tmpdir"), "standin-log").getPath()));
    }

    static void redirect(HttpExchange exchange) throws IOException {
        String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
        exchange.getResponseHeaders().set("Location",
                query.contains("&CTI=24&") ? "http://" + start() + "/" : "http://www.vendor.example/");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        if (call.equals("/status")) {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            String countries = System.getProperty("standin.log.countries");
            boolean collected = countries == null || Arrays.stream(countries.split(","))
                    .anyMatch(c -> query.contains("&con_id=" + c.trim() + "&"));
            answer = collected ? "OK\n3" : "OK\n2";
        } else if (call.equals("/user_registration")) {
            answer = body.length != 120 ? "NG\n100" : USERS.add(id(body, 62)) ? "OK\n0" : "OK\n4";
        } else if (call.equals("/upload_data")) {
            ByteBuffer data = ByteBuffer.wrap(body);
            // Big-endian ints at 116 and 120 give the two lengths. For example, a 184-byte body
            // with 10 at 116 and 50 at 120 gives start = 134, and 134 + 50 = 184 passes the check.
            // A body shorter than 124 bytes gives start 0, which is rejected.
            int start = body.length < 124 ? 0 : 124 + data.getInt(116);
            if (start == 0 || start + data.getInt(120) != body.length) {
                answer = "NG\n100";
            } else if (!USERS.contains(id(body, 63))) {
                answer = "NG\n200";
            } else {
                File folder = folder();
                folder.mkdirs();
                Files.write(new File(folder, id(body, 63) + "-" + System.currentTimeMillis() + ".log").toPath(),
                        Arrays.copyOfRange(body, start, body.length));
                answer = "OK\n0";
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = (answer + "\n").getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static UUID id(byte[] body, int at) {
        ByteBuffer data = ByteBuffer.wrap(body, at, 16);
        return new UUID(data.getLong(), data.getLong());
    }
}
