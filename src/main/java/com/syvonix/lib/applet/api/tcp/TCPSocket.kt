/*
 * Wraps one client TCP connection and reports every outcome through SocketCallback, keyed by
 * socketId, rather than by return value. connect checks the port, resolves and checks the address,
 * and opens the socket. It then blocks its calling thread in receiveLoop, which turns each read
 * into a JSON message event until the stream ends or fails. send and close are called from other
 * threads while connect is still blocked. They share the connected flag, which gates both of them
 * and decides whether a read failure gets reported. Because close clears the flag, the same
 * TCPSocket can be connected again afterwards.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class TCPSocket(
        val socketId: String,
        private val callback: SocketCallback
) {
    companion object {
        private const val TAG = "TCPSocket"
    }

    /**
     * Ports refused on top of the ranges checked in connect (every port up to 1024, and
     * 8000..8100); a match fails with code -4 before any name lookup.
     */
    private val forbiddenPorts by lazy {
        intArrayOf(
            1099, // Java 远程方法调用
            1433, 1521, // 数据库
            1719, 1720, // 视频电话
            1723, // VPN
            2049, // NFS
            2375, // Docker API
            3128, // 代理服务器
            3306, // 数据库
            3389, // 远程桌面
            3659, 4045,
            5060, 5061, // VOIP
            5432, // 数据库
            5984, 6379, 6000, 6566,
            7001, 7002,
            // (SSL) 默认端口
            8443,
            8888,
            // Elasticsearch TCP 或 HTTP 端口
            9200, 9300,
            10051, 10080,
            // Memcached 默认端口
            11211,
            // MongoDB 默认端口
            27017, 27018, 27019)
    }

    /**
     * Assigned inside the synchronized block in connect once the handshake succeeds; it is not
     * reset to null when the connection ends.
     */
    private var socket: Socket? = null

    /**
     * True from a successful handshake until close, end of stream or the self-address rejection;
     * it blocks a second connect and a send before connect, and tells receiveLoop whether an
     * exception came from close.
     */
    private var connected = false

    /**
     * Codes used in this class: -1 for a call in the wrong state, -4 for a refused port or a
     * loopback/any-local address, 1 for a name that cannot be resolved, 2 for a port
     * InetSocketAddress rejects, and -2 for connect, read and write failures.
     */
    private fun notifyError(
            msg: String?,
            code: Int
    ) {
        callback.onError(socketId, msg, code)
    }

    private fun notifyClose() {
        callback.onClose(socketId)
    }

    /**
     * connected is already true by the time this runs, because it is set under the lock in
     * connect.
     */
    private fun notifyConnected() {
        connected = true
        callback.onConnect(socketId)
    }

    /**
     * On success this returns only after receiveLoop ends, so it holds the caller's thread for the
     * whole connection; time is the handshake timeout in milliseconds passed to Socket.connect.
     */
    fun connect(address: String, port: Int, time: Int) {
        if (connected) {
            notifyError("this socket tcp has already connected", -1)
            return
        }

        // Example: port -1 or 8080 stops here with code -4, while port 70000 passes this check and
        // is later rejected by InetSocketAddress with code 2.
        if (port <= 1024 || forbiddenPorts.contains(port) || port in 8000..8100) {
            FLog.d(TAG, "connect fail: 禁止的端口")
            notifyError("connect fail: invalid address ${address}:${port}", -4)
            return
        }


        fun resolveAddress() : InetAddress? {
            try {
                InetAddress.getByName(address).run {
                    if (isLoopbackAddress || isAnyLocalAddress) {
                        FLog.d(TAG, "connect fail: 回环地址")
                        notifyError("connect fail: invalid address ${address}:${port}", -4)
                        return null
                    }
                    return this
                }
            } catch (e: Exception) {
                FLog.d(TAG, "connect fail: 无法解析ip地址")
                notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
                return null
            }
        }
        val resolvedAddress = resolveAddress() ?: return

        try {
            Socket().apply {
                connect(InetSocketAddress(resolvedAddress, port), time)
                // Re-checks under the lock because another connect call on another thread may have
                // finished its handshake in the meantime; the later one closes its own new socket
                // and reports -1, leaving the first in place.
                synchronized(this@TCPSocket) {
                    if (connected) {
                        try { close() } catch (e: Exception) {}
                        notifyError("this socket tcp has already connected", -1)
                        return
                    }
                    connected = true
                    socket = this
                }
            }.run {
                val remote = this.inetAddress
                val local = this.localAddress

                // Refuses a peer whose address equals the local interface address, which catches
                // the device's own non-loopback IPs that passed resolveAddress; the handshake has
                // already succeeded, so the flag is cleared and onClose is sent.
                if (remote.hostAddress == local.hostAddress) {
                    FLog.d(TAG, "connect fail: 禁止与本机IP通信")
                    notifyError("connect socket fail: Connection refused", -2)
                    connected = false
                    try { close() } catch (e: Exception) {}
                    notifyClose()
                    return
                }

                notifyConnected()
                // Runs on this thread until the peer closes or a read fails.
                receiveLoop(this)
            }
        } catch (e: Exception) {
            // Maps errors from building the address, from the handshake or from the setup after it
            // to codes, then sends onClose even though no onConnect was sent.
            when (e) {
                is IllegalArgumentException -> {
                    notifyError("invalid port \"${port}\"", 2)
                }
                is UnknownHostException -> {
                    FLog.d(TAG, "connect fail: 未知Host")
                    notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
                }
                is SocketTimeoutException -> {
                    notifyError("connect socket fail: timeout", -2)
                }
                else -> {
                    notifyError("connect socket fail: ${e.message}", -2)
                }
            }
            notifyClose()
        }
    }


    /**
     * Closes the socket without touching connected and without sending events; a receiveLoop
     * blocked on read then fails and, since connected is still true, reports an onError.
     */
    fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Address details are captured once before the loop because they stay fixed for the connection
     * and go into every message event.
     */
    private fun receiveLoop(socket: Socket) {
        val remoteAddr = socket.inetAddress
        val remoteIp = remoteAddr.hostAddress
        val remoteFamily = if (remoteAddr is Inet4Address) "IPv4" else "IPv6"
        val remotePort = socket.port
        val localAddr = socket.localAddress
        val localIp = localAddr.hostAddress
        val localFamily = if (localAddr is Inet4Address) "IPv4" else "IPv6"
        val localPort = socket.localPort


        val inputStream = try {
            socket.getInputStream()
        } catch (e: Exception) {
            notifyError("recv socket fail: ${e.message}", -2)
            return
        }

        // Reads at most 4096 bytes at a time, so one event carries whatever arrived in one read,
        // not one message of the peer's protocol.
        val buffer = ByteArray(1024 * 4)
        try {
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) {
                    // 流关闭
                    break
                }
                // Only the first bytesRead bytes are encoded, with no line breaks; for example, a
                // 5-byte read gives an 8-character Base64 string and size 5, which appears both in
                // remoteInfo and at the top level.
                val data = Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP)
                val info = JSONObject()
                        .put("message", data)
                        .put("remoteInfo", JSONObject()
                                .put("address", remoteIp)
                                .put("port", remotePort)
                                .put("family", remoteFamily)
                                .put("size", bytesRead)
                        )
                        .put("localInfo", JSONObject()
                                .put("address", localIp)
                                .put("port", localPort)
                                .put("family", localFamily)
                        )
                        .put("size", bytesRead)
                callback.onMessage(socketId, info)
            }
            // Reached at end of stream (read returned -1): the peer's close is reported as a -2
            // error, then the socket is closed and onClose is sent.
            notifyError("recv socket fail: remote socket $socketId closed", -2)
            socket.close()
            connected = false
            notifyClose()
        } catch (e: Exception) {
            // close() clears connected before closing the socket, so the read exception it causes
            // is dropped here instead of being reported.
            try {
                // 主动关闭socket时，这里会抛出异常
                if (connected) {
                    notifyError("recv socket fail: ${e.message}", -2)
                }
            } catch (e: Exception) {
                notifyError("recv socket fail: ${e.message}", -2)
            }
        }
    }

    /**
     * Writes the whole array on the caller's thread; a write error is reported as -2 and does not
     * close the socket.
     */
    fun send(message: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }

        socket?.also {
            try {
                it.getOutputStream().write(message)
            } catch (e: Exception) {
                notifyError("send socket fail: ${e.message}", -2)
            }
        }
    }

    fun close() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }

        // Cleared before closing so that receiveLoop treats the resulting read exception as
        // expected; this call sends onClose itself.
        connected = false
        closeSocket()
        notifyClose()
    }

    /**
     * Receives every result of TCPSocket, always with its socketId; calls may come from the
     * connecting thread or from the caller's thread.
     */
    interface SocketCallback {

        fun onConnect(socketId: String)

        fun onError(
                socketId: String,
                msg: String?,
                code: Int
        )

        fun onMessage(
                socketId: String,
                info: JSONObject
        )

        fun onClose(socketId: String)
    }
}
