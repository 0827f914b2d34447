/*
 * Sends requests through HttpApache to an in-process HTTP server and checks both what arrived and
 * what the client kept from the answer. The server stores the last request's content type, content
 * encoding and body in fields. It answers with "got" and the body's byte count, and it returns 404
 * only for the path /missing. A fresh server on a free port starts before each test and stops
 * after it.
 */
package epson.print.ecclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The cloud print client's HTTP transfers (HttpApache over IAHttpClient) against a local server:
 * a JSON POST, a POST of a part of a file, and a download to a file.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudHttpTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read by the test after the client call returns, so each
     * holds only the last request's value.
     */
    private String contentType;
    private String contentEncoding;
    private byte[] body;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            body = in.toByteArray();
            byte[] answer = ("got " + body.length).getBytes(StandardCharsets.UTF_8);
            // A 404 for /missing lets the tests see how the client reports a failed transfer.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonPostReachesTheServerWithItsContentType() {
        HttpApache http = new HttpApache();
        // The ü takes two bytes in UTF-8, so the byte count in the answer shows whether the body
        // was sent as UTF-8.
        String json = "{\"name\":\"Drucker Büro\"}";

        // HttpPost returns 0 on success and keeps the status in mHttpRetCode and the answer text
        // in mResString.
        assertEquals(0, http.HttpPost(base + "/api", json));
        assertEquals("application/json", contentType);
        assertEquals("UTF-8", contentEncoding);
        assertEquals(json, new String(body, StandardCharsets.UTF_8));
        assertEquals(200, http.mHttpRetCode);
        assertEquals("got " + json.getBytes(StandardCharsets.UTF_8).length, http.mResString);
    }

    @Test
    public void postFileSendsOnlyTheRequestedRangeAndGetFileSavesTheBody() throws Exception {
        // Each byte is i * 7 cut to a byte, so a range from the wrong offset would not match; for
        // example, index 10000 holds 70000 mod 256, which is 112.
        byte[] data = new byte[50000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        File file = folder.newFile("job.prn");
        Files.write(file.toPath(), data);
        HttpApache http = new HttpApache();

        // The last two arguments are an offset and a length: bytes 10000 up to 30000 are sent,
        // 20000 in all.
        assertEquals(0, http.PostFile(base + "/upload", "key", "application/octet-stream", file.getPath(), 10000, 20000));
        assertEquals("application/octet-stream", contentType);
        assertArrayEquals(Arrays.copyOfRange(data, 10000, 30000), body);
        assertEquals("got 20000", http.mResString);
        // a status other than 200 is an error for file transfers
        assertEquals(-1100, http.PostFile(base + "/missing", "key", "application/octet-stream", file.getPath(), 0, 10));

        File saved = new File(folder.getRoot(), "saved.txt");
        // The GET request has no body, so the server answers got 0 and the saved file holds
        // exactly that text.
        assertEquals(0, http.GetFile(base + "/download", saved.getPath()));
        assertEquals("got 0", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(-1100, http.GetFile(base + "/missing", new File(folder.getRoot(), "none").getPath()));
    }
}
