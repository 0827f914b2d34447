/*
 * Wraps TLS client sockets behind integer handles so callers can drive them through socket-style
 * calls: create, connect, send, receive, shutdown and close. Each call returns a ConstantCode
 * value or a byte count. createSocket must run first, because it stores the socket in socketArray,
 * and every later call looks the handle up there and returns ESCAN_SOCKET_ERROR when it is absent.
 * The shared SSL socket factory is built once, when the object is first used. Only closeSocket
 * removes a handle from the map.
 */
package com.epson.lib.escani2

import epson.print.Util.EPLog
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object TlsConnectionScan {
    /**
     * Read timeout in milliseconds set on every created socket; a read blocked longer ends
     * receiveSocket through its SocketTimeoutException branch.
     */
    val SOTIMEOUT = 2000

    var sslContext: SSLContext
    var sslSocketFactory: SSLSocketFactory // ソケットファクトリ


    /**
     * Handle-to-socket table in insertion order; createSocket adds entries and only closeSocket
     * removes them.
     */
    var socketArray: MutableMap<Int, Socket> = LinkedHashMap()

    /**
     * A failure while building the context is printed and rethrown, so the object fails to
     * initialise and none of the calls below can run.
     */
    init {
        try {
            val trustAllCerts =
                arrayOf<TrustManager>(
                    object : X509TrustManager {
                        override fun checkClientTrusted(
                            certs: Array<out X509Certificate>?,
                            authType: String?,
                        ) {
                        }

                        override fun checkServerTrusted(
                            certs: Array<out X509Certificate>?,
                            authType: String?,
                        ) {
                        }

                        override fun getAcceptedIssuers(): Array<out X509Certificate>? = null
                    },
                )
            sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustAllCerts, SecureRandom())
            sslSocketFactory = sslContext.socketFactory
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw ex
        }
    }

    /**
     * domain, type and protocol are not read; every socket is an unconnected SSL socket from the
     * shared factory.
     */
    fun createSocket(
        domain: Int,
        type: Int,
        protocol: Int,
    ): Int =
        try {
            val socket: Socket = sslSocketFactory.createSocket()
            socket.soTimeout = SOTIMEOUT
            // The identity hash becomes the handle: a socket hashing to 12345678 is returned as
            // 12345678 and stored under that key, and an equal later hash would replace that
            // entry.
            val sockfd = System.identityHashCode(socket)
            socketArray[sockfd] = socket
            sockfd
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Returns -1 on failure, the same value as ESCAN_SOCKET_ERROR.
            ConstantCode.ESCAN_INVALID_SOCKET.code
        }

    @Throws(IOException::class)
    fun closeSocket(sockfd: Int): Int {
        if (!socketArray.containsKey(sockfd)) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        return if (socketArray[sockfd] != null) {
            if (socketArray[sockfd] is DatagramSocket) {
                ConstantCode.ESCAN_SOCKET_ERROR.code
            } else {
                val socket = socketArray[sockfd]
                socket?.close()
                socketArray.remove(sockfd)
                ConstantCode.ESCAN_SOCKET_SUCCESS.code
            }
        } else {
            ConstantCode.ESCAN_SOCKET_ERROR.code
        }
    }

    /**
     * JvmOverloads adds a Java overload without timeout, which passes the 3000000 ms default to
     * Socket.connect.
     */
    @JvmOverloads
    fun connectSocket(
        sockfd: Int,
        remoteHost: String,
        remotePort: Int,
        timeout: Int = 3000000,
    ): Int {
        if (!socketArray.containsKey(sockfd)) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        val socketAddress: SocketAddress = InetSocketAddress(remoteHost, remotePort)
        // The handshake starts right after connect, so a peer that cannot negotiate TLS fails here
        // rather than on the first send or receive.
        try {
            if (socketArray[sockfd] != null) {
                val socket = socketArray[sockfd]
                socket?.connect(socketAddress, timeout)
                if (socketArray[sockfd] is SSLSocket) {
                    val sslSocket = socketArray[sockfd] as SSLSocket
                    sslSocket.startHandshake()
                }
                return ConstantCode.ESCAN_SOCKET_SUCCESS.code
            }
        } catch (ex: IOException) {
            // Any IOException from connect or the handshake, including a refused or timed-out
            // connection, is reported as EPS_SOCKET_UNSUPPOTED_TLS (-3).
            return ConstantCode.EPS_SOCKET_UNSUPPOTED_TLS.code
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Reached after a non-IO exception or when the map entry is null.
        EPLog.i("TLS-Log", "connectSocket() : return errorFlag")
        return ConstantCode.ESCAN_SOCKET_ERROR.code
    }

    fun shutdownSocket(
        sockfd: Int,
        type: Int,
    ): Int {
        // type 1 closes the output stream, 2 the input stream and 3 both; any other value changes
        // nothing and still returns success. Closing either stream of a java.net.Socket also
        // closes the socket, while the handle stays mapped until closeSocket.
        if (!socketArray.containsKey(sockfd)) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        try {
            if (socketArray[sockfd] != null) {
                if (socketArray[sockfd] is DatagramSocket) {
                    return ConstantCode.ESCAN_SOCKET_ERROR.code
                } else if ((type == ConstantCode.ESCAN_SHUTDOWN_SEND.code)) {
                    socketArray[sockfd]?.getOutputStream()?.close()
                } else if ((type == ConstantCode.ESCAN_SHUTDOWN_RECV.code)) {
                    socketArray[sockfd]?.getInputStream()?.close()
                } else if ((type == ConstantCode.ESCAN_SHUTDOWN_BOTH.code)) {
                    socketArray[sockfd]?.getInputStream()?.close()
                    socketArray[sockfd]?.getOutputStream()?.close()
                }
            }
        } catch (ex: Exception) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        return ConstantCode.ESCAN_SOCKET_SUCCESS.code
    }

    fun sendSocket(
        sockfd: Int,
        sendData: MutableList<Byte>,
        len: Int,
        timeout: Int,
    ): Int {
        // Writes the whole list and flushes; len and timeout are not read. The result is
        // sendData.count(): 16 bytes sent returns 16 whatever len says.
        if (!socketArray.containsKey(sockfd)) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        try {
            if (socketArray[sockfd] != null) {
                if (socketArray[sockfd] is DatagramSocket) {
                    return ConstantCode.ESCAN_SOCKET_ERROR.code
                } else {
                    socketArray[sockfd]?.getOutputStream()?.write(sendData.toByteArray())
                }

                socketArray[sockfd]?.getOutputStream()?.flush()
            }
        } catch (ex: Exception) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        return sendData.count()
    }

    fun receiveSocket(
        sockfd: Int,
        recvData: MutableList<Byte>,
        bufSize: Int,
        timeout: Int,
    ): Int {
        // recvData is cleared before reading, so its earlier contents are lost; timeout is not
        // read, and only SOTIMEOUT bounds each read.
        if (!socketArray.containsKey(sockfd)) {
            return ConstantCode.ESCAN_SOCKET_ERROR.code
        }
        var receiveByte = 0
        while (true) {
            try {
                if (socketArray[sockfd] != null) {
                    if (socketArray[sockfd] is DatagramSocket) {
                        return ConstantCode.ESCAN_SOCKET_ERROR.code
                    }
                    val inputStream = socketArray[sockfd]?.getInputStream()
                    var readByte = 0
                    recvData.clear()

                    val readBytes = ByteArray(bufSize)

                    // Each read asks only for the bytes still missing: with bufSize 100 and a
                    // first read of 60, the next read requests at most 40 and the loop stops at
                    // 100.
                    while (receiveByte < bufSize) {
                        readByte = inputStream?.read(readBytes, 0, bufSize - receiveByte) ?: 0
                        if (readByte > 0) {
                            val readByteTmp = ByteArray(readByte)
                            System.arraycopy(readBytes, 0, readByteTmp, 0, readByte)
                            recvData.addAll(readByteTmp.toList())
                            receiveByte += readByte
                        } else {
                            // read returned -1 at end of stream, so whatever was gathered is kept.
                            EPLog.i("TLS-Log", "TlsConnection#receiveSocket() : receive non-expect data size")
                            break
                        }
                    }
                }
            } catch (ex: SocketTimeoutException) {
                // timeout
                break
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ConstantCode.ESCAN_SOCKET_ERROR.code
            }
            break
        }

        // A timeout or end of stream before any byte arrives yields ESCAN_SOCKET_TIMEOUT (-2); a
        // timeout after partial data returns the partial count instead.
        if (recvData.isEmpty()) {
            return ConstantCode.ESCAN_SOCKET_TIMEOUT.code
        }

        return receiveByte
    }

    /**
     * Codes are not unique, e.g. ESCAN_INVALID_SOCKET and ESCAN_SOCKET_ERROR are both -1, so
     * callers can tell results apart only by the int value.
     */
    enum class ConstantCode(
        var code: Int,
    ) {
        ESCAN_INVALID_SOCKET(-1),
        ESCAN_SOCKET_SUCCESS(0),
        ESCAN_SOCKET_ERROR(-1),
        ESCAN_SOCKET_TIMEOUT(-2),
        ESCAN_AF_INET(1),
        ESCAN_AF_INET6(2),
        ESCAN_SOCK_STREAM(1),
        ESCAN_SOCK_DGRAM(2),
        ESCAN_PROTOCOL_TCP(1),
        ESCAN_PROTOCOL_UDP(2),
        ESCAN_SHUTDOWN_SEND(1),
        ESCAN_SHUTDOWN_RECV(2),
        ESCAN_SHUTDOWN_BOTH(3),
        ESCAN_USER_CONTINUE(1),
        ESCAN_USER_CANCEL(2),
        EPS_SOCKET_UNSUPPOTED_TLS(-3),
    }
}
