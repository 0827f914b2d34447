/*
 * Makes small blocking HTTP requests and returns the response body as a UTF-8 string. post sends a
 * body over whatever connection the URL opens; getString sends an authorized GET over HTTPS
 * restricted to TLSv1.2 through LocalSSLSocketFactory. Both methods use 3-second timeouts and
 * accept only status 200 with a positive Content-Length. They read the body through readStream and
 * report every failure as IOException.
 */
package epson.print.inkrpln;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SimpleHttpClient {

    public static String post(URL url, String content, String contentType) throws IOException {
        String ret = null;
        HttpURLConnection connection = null;
        DataOutputStream output = null;
        InputStream input = null;

        try {
            // Content-Length counts bytes, not characters: "é" is one char but two UTF-8 bytes.
            byte[] data = content.getBytes("UTF-8");

            connection = (HttpURLConnection)url.openConnection();
            // Read and connect timeouts of 3 seconds each; when one expires, an IOException
            // results.
            connection.setReadTimeout(3 * 1000);
            connection.setConnectTimeout(3 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));

            // getOutputStream already opens the connection, so the body is sent before the connect
            // call below, which then has nothing left to do.
            output = new DataOutputStream(connection.getOutputStream());
            output.write(data);
            output.close();

            connection.connect();
            int response = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, fails with IOException.
            if (response != 200) {
                throw new IOException("Http error code: <"+response+">");
            }

            int length = connection.getContentLength();
            // A response without Content-Length, such as a chunked one, reports -1 and is rejected
            // here; so is an empty body.
            if (length <= 0) {
                throw new IOException("connection.getContentLength(); returns <"+length+">");
            }
            input = connection.getInputStream();
            if (input == null) {
                throw new IOException("Connection#getInputStream() returns null");
            }
            ret = readStream(input, length);
        } finally {
            // Cleanup runs on success and on every exception.
            if (connection != null) connection.disconnect();
            if (output != null ) output.close();
            if (input != null ) input.close();
        }
        return ret;
    }

    /**
     * A null URL is reported as IOException before any connection is opened.
     */
    public static String getString(URL url) throws IOException {
        HttpURLConnection connection = null;
        InputStream input = null;
        String ret = null;
        try {
            if (url == null) {
                throw new IOException("error: ink replenish server url");
            }

            // The cast to HttpsURLConnection means a plain http URL fails with ClassCastException
            // rather than IOException.
            connection = localOpenConnection(url);
            connection.setReadTimeout(3 * 1000);
            connection.setConnectTimeout(3 * 1000);
            connection.setRequestMethod("GET");

            final String psw = "YOUR_USER:YOUR_PASSWORD";
            String authorization = InkReplenishSystem.encodePrinterSerial(psw);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + authorization);

            connection.connect();
            int response = connection.getResponseCode();
            if (response != 200) {
                throw new IOException("Http error code: <" + response + ">");
            }

            int length = connection.getContentLength();
            if (length <= 0) {
                throw new IOException("connection.getContentLength(); returns <"+length+">");
            }
            input = connection.getInputStream();
            if (input == null) {
                throw new IOException("Connection#getInputStream() returns null");
            }
            ret = readStream(input, length);
        } finally {
            if (connection != null) connection.disconnect();
            if (input != null) input.close();
        }

        return ret;
    }

    /**
     * Replaces the connection's socket factory with the TLSv1.2-only wrapper around the original.
     */
    private static HttpURLConnection localOpenConnection(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

        //TLS 1.2 だけ有効にする
        LocalSSLSocketFactory factory=new LocalSSLSocketFactory(connection.getSSLSocketFactory());
        connection.setSSLSocketFactory(factory);

        return connection;
    }

    /**
     * Appends at most length characters. The loop ends on end of stream, or at the first read
     * after length reaches zero. Example: with length 10, reads of 6 and then 4 append both parts,
     * length becomes 0, and the next read ends the loop.
     */
    private static String readStream(InputStream input, int length) throws IOException {
        if (length < 0) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(input, "UTF-8");
            char[] buf = new char[length];
            int ret;
            for (;;) {
                ret = reader.read(buf);
                if (ret == -1 || length <= 0) {
                    break;
                }
                // buf holds the initial length, so the cap only matters once length has shrunk.
                // Example: length 10, the first read of 6 leaves 4, and a second read of 6 is cut
                // to 4.
                if (ret > length) {
                    ret = length;
                }
                buffer.append(buf, 0, ret);
                length -= ret;
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return buffer.toString();
    }
}
