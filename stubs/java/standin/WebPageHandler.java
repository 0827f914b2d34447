package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the printer's web pages under /PRESENTATION/: EPSONCONNECT is its cloud print
 * settings page (which PrinterFinder asks for before it lists the printer); other pages are 404.
 */
class WebPageHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        // Only this one page is served and every other path gives 404, while a real printer's web
        // interface has many pages.
        if (path.equals("/PRESENTATION/EPSONCONNECT")) {
            body = "<h1>" + StandInPrinter.name() + "</h1><p>Cloud print: not registered</p>";
        }
        byte[] out = (body == null ? "not found" : "<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
