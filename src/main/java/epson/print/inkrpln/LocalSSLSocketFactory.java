/*
 * Wraps an existing SSLSocketFactory so that each socket it creates has only TLSv1.2 enabled. Each
 * createSocket overload delegates to the wrapped factory and casts the result to SSLSocket. It
 * then passes the socket to localEnableProtocols, which throws IOException when TLSv1.2 is not
 * supported. Cipher suite queries pass straight through. complementArray and filterArray are
 * static helpers that drop or keep listed strings and preserve the source order.
 */
package epson.print.inkrpln;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LocalSSLSocketFactory extends SSLSocketFactory {
    /**
     * The factory the connection had before wrapping; it performs all socket creation and answers
     * the cipher suite queries.
     */
    private SSLSocketFactory mOrigSSLSocketFactory;

    public LocalSSLSocketFactory(SSLSocketFactory origSSLSocketFactory) {
        mOrigSSLSocketFactory = origSSLSocketFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mOrigSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mOrigSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

        // The cast throws ClassCastException if the wrapped factory returns a socket that is not
        // an SSLSocket.
        SSLSocket ssl = (SSLSocket)mOrigSSLSocketFactory.createSocket(s, host, port, autoClose);
        //TLS 1.2 だけ有効にする
        localEnableProtocols(ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket ssl = (SSLSocket)mOrigSSLSocketFactory.createSocket(host, port);
        //TLS 1.2 だけ有効にする
        localEnableProtocols(ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        SSLSocket ssl = (SSLSocket)mOrigSSLSocketFactory.createSocket(host, port, localHost, localPort);
        //TLS 1.2 だけ有効にする
        localEnableProtocols(ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket)mOrigSSLSocketFactory.createSocket(host, port);
        //TLS 1.2 だけ有効にする
        localEnableProtocols(ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket ssl = (SSLSocket)mOrigSSLSocketFactory.createSocket(address, port, localAddress, localPort);
        //TLS 1.2 だけ有効にする
        localEnableProtocols(ssl);
        return ssl;
    }

    private void old_localEnableProtocols(SSLSocket ssl) {
        List<String> disables = Arrays.asList("TLSv1");
        final String[] protocols = complementArray(ssl.getSupportedProtocols(), disables);
        ssl.setEnabledProtocols(protocols);
    }

    /**
     * Example: supported protocols {"TLSv1", "TLSv1.1", "TLSv1.2"} give {"TLSv1.2"}. Supported
     * {"TLSv1", "TLSv1.1"} give an empty array and the IOException, so the connection fails
     * instead of falling back to an older protocol.
     */
    private void localEnableProtocols(SSLSocket ssl) throws IOException {
        List<String> enables = Arrays.asList("TLSv1.2");
        final String[] protocols = filterArray(ssl.getSupportedProtocols(), enables);
        if (protocols.length > 0) {
            ssl.setEnabledProtocols(protocols);
        } else {
            throw new IOException("Protocol not supported");
        }
    }

    //  original-array (OriginArray) - removed elements (RemoveArray)
    public static String[] complementArray(final String[] OriginArray, final List<String> RemoveArray) {
        // Keeps each element of OriginArray that RemoveArray lacks, in the original order, and
        // keeps duplicates. Example: {"TLSv1", "TLSv1.1", "TLSv1.2"} minus ["TLSv1"] gives
        // {"TLSv1.1", "TLSv1.2"}.
        List<String> originList = Arrays.asList(OriginArray);
        List<String> resultList = new LinkedList<String>();
        for (String select : originList) {
            if (RemoveArray.indexOf(select) == -1) {
                resultList.add(select);
            }
        }
        // Sized exactly, so toArray fills and returns this array.
        String[] resultArray = new String[resultList.size()];
        return resultList.toArray(resultArray);
    }

    /**
     * Keeps only the elements of OriginArray found in FilterArray, in OriginArray's order. indexOf
     * compares with equals, so matching is exact and case-sensitive. Example: {"TLSv1.2",
     * "TLSv1.3"} filtered by ["TLSv1.2"] gives {"TLSv1.2"}.
     */
    public static String[] filterArray(final String[] OriginArray, final List<String> FilterArray) {
        List<String> originList = Arrays.asList(OriginArray);
        List<String> resultList = new LinkedList<String>();
        for (String select : originList) {
            if (FilterArray.indexOf(select) != -1) {
                resultList.add(select);
            }
        }
        String[] resultArray = new String[resultList.size()];
        return resultList.toArray(resultArray);
    }
}
