/*
 * Builds a redirect URL for a ready-ink invitation from printer and device details, and requests
 * it without following redirects. It returns the Location header only when that header points
 * somewhere useful. makeUrl assembles the query, getGoEpsonRedirectLocation sends one GET with
 * 10-second connect and read timeouts, and checkGoEpsonResultUrl rejects an answer that lands on
 * the error host's bare root. Any failure yields null.
 */
package epson.print.inkrpln;

import android.net.Uri;

import epson.print.IprintApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GoEpsonClient {
    /**
     * A redirect to this host counts as a failure only when its path is empty or "/".
     */
    private static final String ERROR_HOST_NAME = "www.vendor.example";

    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    private static final int READ_TIMEOUT = 10 * 1000;

    /**
     * Returns null when the built URL is malformed, when no 301 or 302 comes back, or when the
     * location fails checkGoEpsonResultUrl.
     */
    String getRedirectLocation(final ReadyInkParams params, final boolean isUsingHttps) {
        final String urlString = makeUrl(params, isUsingHttps);
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }

        String location = getGoEpsonRedirectLocation(url);
        if (checkGoEpsonResultUrl(location)) {
            return location;
        } else {
            return null;
        }
    }

    boolean checkGoEpsonResultUrl(String resultUrl){
        if(resultUrl == null){
            return false;
        }

        URL url;
        try {
            url = new URL(resultUrl);
        } catch (MalformedURLException e) {
            return false;
        }

        // For example, the error host with path "/" gives false and with "/help" gives true, and
        // any other host gives true whatever its path.
        return !ERROR_HOST_NAME.equals(url.getHost()) || (!"/".equals(url.getPath()) && url.getPath().length() > 0);
    }

    public String makeUrl(final ReadyInkParams params, final boolean isUsingHttps) {
        Uri.Builder urlBuilder = new Uri.Builder();

        urlBuilder.scheme(isUsingHttps ? "https" : "http");

        // Host and optional port come from the application object and are set without further
        // encoding.
        urlBuilder.encodedAuthority(getServerAndPortString());

        // path.
        urlBuilder.path("redirect.aspx");

        // language
        if (params.language != null) {
            urlBuilder.appendQueryParameter("LG2", params.language);
        }

        // country
        if (params.country != null) {
            urlBuilder.appendQueryParameter("CN2", params.country);
        }

        // ctc
        urlBuilder.appendQueryParameter("CTC", "ReadyInkInvitation");

        // printerName
        if (params.printerName != null) {
            // Spaces become underscores before the builder percent-encodes the value; for example,
            // "XP 100" is sent as XP_100.
            urlBuilder.appendQueryParameter("PRN", goEpsonEncodeString(params.printerName));
        }

        // osc
        urlBuilder.appendQueryParameter("OSC", "ARD");

        // osv
        urlBuilder.appendQueryParameter("OSV", "ARDAPI_1.0.26");

        // android model
        if (params.androidModel != null) {
            urlBuilder.appendQueryParameter("OATR", goEpsonEncodeString(params.androidModel));
        }

        // internalPrinterSerial first four letters.
        if (params.printerSerial != null && params.printerSerial.length() >= 4) {
            // Only the first four characters are sent: "ABCD1234" gives SID=ABCD, and a null or
            // shorter serial omits SID.
            urlBuilder.appendQueryParameter("SID", params.printerSerial.substring(0, 4));
        }

        Uri uri = urlBuilder.build();
        return uri.toString();
    }

    /**
     *
     * @return Server name and Port number.
     */
    protected String getServerAndPortString() {
        IprintApplication app = IprintApplication.getInstance();
        return app.getGoEpsonServerName();
    }

    public static class ReadyPrintParams {
        public String language;
        public String country;
        public String cti;
        public String osc;
        public String prn;
    }

    public static class ReadyInkParams {
        public String language;
        public String country;
        public String ctc;
        public String androidModel;
        public String printerName;
        public String printerSerial;
    }

    private static String goEpsonEncodeString(String data) {
        return data.replace(" ", "_");
    }

    public String getGoEpsonRedirectLocation(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = getGoEpsonConnection(url);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            // Redirects must not be followed, because the Location header of the 301 or 302 itself
            // is the result.
            conn.setInstanceFollowRedirects(false); // disable redirect.
            conn.setRequestMethod("GET");
            conn.connect();
            int responceCode = conn.getResponseCode();
            // Any other status, an I/O error or an IllegalArgumentException returns null, and the
            // connection is always disconnected.
            if (responceCode == HttpURLConnection.HTTP_MOVED_PERM || responceCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                return conn.getHeaderField("Location");
            }
        } catch (IOException | IllegalArgumentException e) {
            // treated as no redirect location
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public HttpURLConnection getGoEpsonConnection(URL url) throws IOException {
        // The local socket factory is applied only when the URL opens an https connection.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // The wrapper is built around the connection's current socket factory.
            httpsConnection.setSSLSocketFactory(new LocalSSLSocketFactory(httpsConnection.getSSLSocketFactory()));
        }
        return  connection;
    }
}
