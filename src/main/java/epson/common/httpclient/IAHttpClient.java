package epson.common.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A small HTTP client over HttpURLConnection. execute keeps the response body in memory;
 * executeFile sends or receives the body through the request's entity file.
 */
public class IAHttpClient {

    /**
     * Per "host:port", the server certificate that last failed the platform's check there: the
     * failure that has the user confirm the printer's self-signed certificate.
     */
    private static final Map<String, Certificate> sFailedCertificates = new ConcurrentHashMap<>();

    private int mConnectionTimeout = 30000;
    private int mSoTimeout = 30000;
    private boolean mFollowRedirects = true;
    /**
     * True when the printer's certificate failed verification before and is to be accepted
     * now (the user confirmed a self-signed certificate). Only that certificate, at the same host
     * and port, is accepted besides those the platform's check passes.
     */
    private final boolean mSslVerifyFailure;
    private volatile HttpURLConnection mConnection;

    public IAHttpClient() {
        this(false);
    }

    public IAHttpClient(boolean sslVerifyFailure) {
        mSslVerifyFailure = sslVerifyFailure;
    }

    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public void setSoTimeout(int timeout) {
        mSoTimeout = timeout;
    }

    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    /**
     * Sends the request; the response body is read into memory.
     */
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = open(request);
        try {
            sendBody(connection, request);
            HttpResponse response = new HttpResponse(connection.getResponseCode());
            InputStream in = getStream(connection);
            if (in != null) {
                try {
                    copy(in, response.mEntity);
                } finally {
                    in.close();
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the request. A POST's body is the entity file's range; a GET's response body is
     * written to its entity file (on a 200 response) and is not kept in memory.
     */
    public HttpResponse executeFile(HttpRequest request) throws IOException {
        if (!(request instanceof HttpGet)) {
            return execute(request);
        }
        HttpURLConnection connection = open(request);
        try {
            HttpResponse response = new HttpResponse(connection.getResponseCode());
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK && request.mEntityFile != null) {
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(request.mEntityFile);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the connection in progress, so a request running on another thread ends with an
     * IOException.
     */
    public void disconnect() {
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.mUri).openConnection();
        if (connection instanceof HttpsURLConnection) {
            trustConfirmed((HttpsURLConnection) connection);
        }
        connection.setConnectTimeout(mConnectionTimeout);
        connection.setReadTimeout(mSoTimeout);
        connection.setInstanceFollowRedirects(mFollowRedirects);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.getMethod());
        if (request.mContentType != null) {
            connection.setRequestProperty("Content-Type", request.mContentType);
        }
        if (request.mContentEncoding != null) {
            connection.setRequestProperty("Content-Encoding", request.mContentEncoding);
        }
        mConnection = connection;
        return connection;
    }

    private void sendBody(HttpURLConnection connection, HttpRequest request) throws IOException {
        if (!(request instanceof HttpPost)) {
            return;
        }
        connection.setDoOutput(true);
        long length = request.mEntityFile != null ? request.mFileLength : request.mEntity.length;
        if (request.mChunked) {
            connection.setChunkedStreamingMode(0);
        } else {
            connection.setFixedLengthStreamingMode(request.mContentLength >= 0 ? request.mContentLength : length);
        }
        OutputStream out = connection.getOutputStream();
        try {
            if (request.mEntityFile != null) {
                RandomAccessFile file = new RandomAccessFile(request.mEntityFile, "r");
                try {
                    file.seek(request.mFileOffset);
                    byte[] buffer = new byte[8192];
                    long left = length;
                    while (left > 0) {
                        int read = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                } finally {
                    file.close();
                }
            } else {
                out.write(request.mEntity);
            }
        } finally {
            out.close();
        }
    }

    private static InputStream getStream(HttpURLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            // 4xx and 5xx: the body, if any, is in the error stream
            return connection.getErrorStream();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
    }

    private void trustConfirmed(HttpsURLConnection connection) throws IOException {
        URL url = connection.getURL();
        final String address = url.getHost() + ":" + (url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platform.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        platform.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (!isConfirmed(address, chain[0])) {
                            sFailedCertificates.put(address, chain[0]);
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return platform.getAcceptedIssuers();
                }
            }}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            if (!mSslVerifyFailure) {
                return;
            }
            // The printer is reached by its IP address, so the confirmed certificate skips the
            // host name check; any other keeps it.
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
                    try {
                        return isConfirmed(address, session.getPeerCertificates()[0])
                                || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    } catch (SSLPeerUnverifiedException e) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private boolean isConfirmed(String address, Certificate certificate) {
        return mSslVerifyFailure && certificate.equals(sFailedCertificates.get(address));
    }

    /**
     * What HttpGet and HttpPost share: the address, the headers and the entity.
     */
    public abstract static class HttpRequest {
        final String mUri;
        byte[] mEntity = new byte[0];
        String mEntityFile;
        int mFileOffset;
        int mFileLength;
        String mContentType;
        String mContentEncoding;
        long mContentLength = -1;
        boolean mChunked;

        HttpRequest(String uri) {
            mUri = uri;
        }

        abstract String getMethod();

        public URI getURI() {
            return URI.create(mUri);
        }

        /**
         * The file whose bytes from offset (length of them) a POST sends, or which a GET's
         * response is written to.
         */
        public void setEntityFile(String file, int offset, int length) {
            mEntityFile = file;
            mFileOffset = offset;
            mFileLength = length;
        }
    }

    public static class HttpGet extends HttpRequest {
        public HttpGet(String uri) {
            super(uri);
        }

        @Override
        String getMethod() {
            return "GET";
        }
    }

    public static class HttpPost extends HttpRequest {
        public HttpPost(String uri) {
            super(uri);
        }

        @Override
        String getMethod() {
            return "POST";
        }

        /**
         * The body of an application/x-www-form-urlencoded form: name=value pairs joined by "&".
         */
        public static byte[] getUrlEncodedFormEntity(List<BasicNameValuePair> parameters, String charset)
                throws UnsupportedEncodingException {
            StringBuilder body = new StringBuilder();
            for (BasicNameValuePair pair : parameters) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), charset)).append('=');
                if (pair.getValue() != null) {
                    body.append(URLEncoder.encode(pair.getValue(), charset));
                }
            }
            return body.toString().getBytes(charset);
        }

        public void setEntity(byte[] entity) {
            mEntity = entity;
            mEntityFile = null;
        }

        public Entity getEntity() {
            Entity entity = new Entity();
            entity.write(mEntity, 0, mEntity.length);
            return entity;
        }

        public void setContentType(String contentType) {
            mContentType = contentType;
        }

        public void setContentEncoding(String contentEncoding) {
            mContentEncoding = contentEncoding;
        }

        public void setContentLength(int contentLength) {
            mContentLength = contentLength;
        }

        public void setChunked(boolean chunked) {
            mChunked = chunked;
        }
    }

    public static class HttpResponse {
        private final int mResponseCode;
        final Entity mEntity = new Entity();

        HttpResponse(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public Entity getEntity() {
            return mEntity;
        }
    }

    /**
     * A body held in memory. toString() decodes it as UTF-8.
     */
    public static class Entity extends ByteArrayOutputStream {
        @Override
        public synchronized String toString() {
            try {
                return toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return super.toString();
            }
        }
    }
}
