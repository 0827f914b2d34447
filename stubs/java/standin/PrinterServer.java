/*
 * The first start() binds the loopback server, registers the handlers and starts the firmware
 * update server; later calls, address() included, return the address saved then.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the printer's HTTP and SOAP interfaces (the printer is a device that can't be had
 * here): one HttpServer on 127.0.0.1 for the stand-in printer (StandInPrinter), on the port of the
 * system property standin.printer.port (default 0: a free port). Each interface is its own
 * HttpHandler, registered by one line below. start() also starts the stand-in firmware update
 * server (FirmwareUpdateServer).
 */
public final class PrinterServer {

    private static HttpServer server;
    private static String address;

    private PrinterServer() {
    }

    /** Starts the server once and returns the stand-in printer's address "127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server == null) {
            try {
                int port = Integer.getInteger("standin.printer.port", 0);
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/FIRMWAREUPDATE", new FirmwareHandler());
            server.createContext("/DOWN/FIRMWAREUPDATE/", new FirmwareHandler());
            server.createContext("/PRESENTATION/", new WebPageHandler());
            server.createContext("/remote_operation/", new RemoteOperationHandler());
            server.createContext("/Epson_WS_Config", new WsConfigHandler());
            server.start();
            address = "127.0.0.1:" + server.getAddress().getPort();
            FirmwareUpdateServer.start();
        }
        return address;
    }

    /** The stand-in printer's address "127.0.0.1:PORT", starting the server if needed. */
    public static String address() {
        return start();
    }
}
