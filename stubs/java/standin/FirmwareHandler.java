/*
 * Handles a two-step exchange joined by the static updateMode flag. GET /FIRMWAREUPDATE sets the
 * flag and marks the printer busy. The later POST takes the version from the first line after the
 * multipart part headers, and only when that line names this model does it install the version,
 * clear the flag and set the printer idle.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the printer's firmware update interface: GET /FIRMWAREUPDATE puts the printer into
 * update mode (refused with 500 while it prints); POST /DOWN/FIRMWAREUPDATE/ROM1 takes the
 * firmware image as multipart/form-data, checks that it is a firmware for this model (as
 * FirmwareUpdateServer makes them: a first line "FIRMWARE MODEL VERSION") and installs it.
 */
class FirmwareHandler implements HttpHandler {

    private static volatile boolean updateMode;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code;
        String answer;
        if (path.equals("/FIRMWAREUPDATE")) {
            if (StandInPrinter.state() == StandInPrinter.STATE_PRINTING) {
                code = 500;
                answer = "printing";
            } else {
                updateMode = true;
                StandInPrinter.setState(StandInPrinter.STATE_BUSY);
                code = 200;
                answer = "update mode";
            }
        } else if (path.equals("/DOWN/FIRMWAREUPDATE/ROM1") && exchange.getRequestMethod().equals("POST")) {
            String version = updateMode ? firmwareVersion(body) : null;
            if (version == null) {
                code = 400;
                answer = updateMode ? "not a firmware for this printer" : "not in update mode";
            } else {
                StandInPrinter.installFirmware(version);
                updateMode = false;
                StandInPrinter.setState(StandInPrinter.STATE_IDLE);
                code = 200;
                answer = "updated to " + version;
            }
        } else {
            code = 404;
            answer = "not found";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The version of the firmware image in a multipart body, or null if it is none for this model. */
    private static String firmwareVersion(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        if (start < 0) {
            return null;
        }
        int end = text.indexOf('\n', start + 4);
        String[] first = text.substring(start + 4, end < 0 ? text.length() : end).trim().split(" ");
        String model = StandInPrinter.name().replace(' ', '_');
        if (first.length == 3 && first[0].equals("FIRMWARE") && first[1].equals(model)) {
            return first[2];
        }
        return null;
    }
}
