/*
 * Checks the request builder's URL layout and one full get_functions exchange against an
 * in-process HTTP server that records what it receives. The handler adds method and path, content
 * type and body to a shared list in that order, so the assertions read them back by index. The
 * list is filled before the response is sent, so it is complete once the client call returns.
 */
package epson.print.copy.Component.eremoteoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer's remote operation API: the request URL is built from the printer's address
 * (with or without a port, IPv6 in brackets) and a form POST reaches the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteOperationRequestTest {

    @Test
    public void requestUrlIsBuiltFromTheAddressWithOrWithoutPort() {
        // Without a port the address is used as it is, and the path is /remote_operation/v1/
        // followed by the component and the request name.
        assertEquals("http://192.168.0.5/remote_operation/v1/device/get_status",
                ERemoteOperation.ERemoteRequestBuilder.requestDevice("192.168.0.5",
                        ERemoteOperation.RequestParam.get_status, 1000).requestURI.toString());
        // A host:port value keeps its port in the URL, and the copy component gives the copy path
        // segment.
        assertEquals("http://127.0.0.1:8080/remote_operation/v1/copy/get_options",
                ERemoteOperation.ERemoteRequestBuilder.requestCopy("127.0.0.1:8080",
                        ERemoteOperation.RequestParam.get_options, 1000).requestURI.toString());
        // A bare IPv6 address is wrapped in brackets so its colons are not read as a port
        // separator.
        assertEquals("http://[fe80::1]/remote_operation/v1/printer/get_status",
                ERemoteOperation.ERemoteRequestBuilder.requestPrinter("fe80::1",
                        ERemoteOperation.RequestParam.get_status, 1000).requestURI.toString());
    }

    @Test
    public void getFunctionsPostsTheFormToThePrinterAndReadsItsAnswer() throws Exception {
        final List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the device
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            received.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            received.add(read(exchange.getRequestBody()));
            // A canned success answer that lists copy as the one function.
            byte[] answer = "{\"success\":true,\"functions\":\"copy\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            ERemoteDevice device = new ERemoteDevice();
            device.setHostIP("127.0.0.1:" + server.getAddress().getPort());
            ERemoteDevice.ERemoteDeviceFunctionsResult result = device.executeGetFunctionsCommand("client 1&2");

            assertEquals("POST /remote_operation/v1/device/get_functions", received.get(0));
            assertEquals("application/x-www-form-urlencoded", received.get(1));
            // The client id is form-encoded: the space becomes + and the ampersand %26, so it
            // cannot split into a second field.
            assertEquals("client-id=client+1%262", received.get(2));
            assertTrue(result.success());
            assertEquals(ERemoteOperation.ERemoteParam.copy, result.functions().get(0));

            // a printer that is gone: no exception, and no success
            server.stop(0);
            assertFalse(device.executeGetFunctionsCommand("client").success());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Reads the whole request body into memory and decodes it as UTF-8 text.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
