/*
 * Wraps one DatagramSocket that is identified by socketId. Binding opens the socket and starts a
 * background thread that blocks on receive, Base64-encodes each datagram and hands it to the
 * callback with the sender's address, family and port. close clears the running flag and closes
 * the socket, which unblocks that thread. The socket, localPort and running fields are volatile
 * because the caller's thread and the receive thread both read them. send resolves the target
 * address and sends a slice of a byte array through the current socket.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

class UdpSocket(val socketId: String, private val callback: UdpSocketCallback) {

    companion object {
        private const val TAG = "UDPSocket"

        /**
         * DatagramSocket.receive truncates any datagram longer than this, so at most 1024 bytes of
         * a message are delivered.
         */
        private const val MESSAGE_BUFFER_LENGTH = 1024
    }

    private val receiveByte: ByteArray by lazy {
        ByteArray(MESSAGE_BUFFER_LENGTH)
    }

    /**
     * A single packet over the shared buffer is reused for every receive, so each message must be
     * encoded before the next receive overwrites it.
     */
    private val datagramPacket: DatagramPacket by lazy {
        DatagramPacket(receiveByte, receiveByte.size)
    }

    private var receiveThread: Thread? = null

    @Volatile
    private var socket: DatagramSocket? = null

    @Volatile
    private var localPort: Int? = null

    @Volatile
    private var running: Boolean = false

    /**
     * The loop captures the socket it started with and stops once running is false or a later bind
     * has put a different socket in place.
     */
    private fun receiveLoop() {
        val own = socket
        while (running && own === socket) {
            try {
                // Closing the socket from close() makes a blocked receive throw, which is what
                // ends the loop; only a failure of the socket still in use is reported.
                own?.receive(datagramPacket)
            } catch (e: Exception) {
                e.printStackTrace()
                if (running && own === socket) {
                    callback.onError(e.message ?: "")
                    close()
                }
                break
            }
            // This is the byte count of the datagram just received, not the buffer size.
            val length = datagramPacket.length
            val base64Message =
                Base64.encodeToString(datagramPacket.data, 0, length, Base64.NO_WRAP)
            FLog.d(TAG, "receiveMessage message : $base64Message")
            val remoteAddress = datagramPacket.address
            // Any address that is not Inet6Address is reported as IPv4.
            val family = if (remoteAddress is Inet6Address) "IPv6" else "IPv4"
            callback.onMessage(
                socketId,
                remoteAddress.hostAddress,
                family,
                datagramPacket.port,
                length,
                base64Message
            )
            // receive shrinks the packet length to the datagram it got. Without this reset, a
            // 20-byte message followed by a 100-byte one would cut the second to 20 bytes.
            datagramPacket.length = MESSAGE_BUFFER_LENGTH
        }
    }

    private fun startReceiveThread() {
        val thread = Thread(::receiveLoop)
        // running is set before start so the new loop does not see false and exit at once.
        running = true
        thread.start()
        receiveThread = thread
    }

    /**
     * Returns the bound port, or null with an error message. A null port asks the system for a
     * free port when unbound, and keeps the current socket when already bound.
     */
    fun bind(port: Int?): Pair<Int?, String?> {
        var errMsg: String? = null
        if (port == null) {
            if (localPort == null) {
                try {
                    socket = DatagramSocket()
                    // The socket's own port is read back, so a system-chosen port is what gets
                    // reported.
                    localPort = socket?.localPort
                    startReceiveThread()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    errMsg = e.localizedMessage
                }
            }
        } else if (localPort == null) {
            try {
                socket = DatagramSocket(port)
                localPort = socket?.localPort
                startReceiveThread()
            } catch (e: SocketException) {
                e.printStackTrace()
                errMsg = e.localizedMessage
            }
        } else {
            // Already bound: a different port replaces the current socket
            if (port != localPort) {
                close()
            }
            try {
                socket = DatagramSocket(port)
                localPort = socket?.localPort
                startReceiveThread()
            } catch (e: SocketException) {
                e.printStackTrace()
                errMsg = e.localizedMessage
            }
        }
        // localPort stays null if the socket constructor threw, which the caller treats as
        // failure.
        return Pair(localPort, errMsg)
    }

    fun close() {
        // Clearing running first makes the receive loop's catch treat the close as deliberate and
        // skip onError.
        running = false
        try {
            receiveThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        // A null localPort lets the next bind open a fresh socket.
        localPort = null
    }

    /**
     * Returns null on success, or the exception message. This covers an unresolvable host and an
     * offset or length outside the array, since both throw.
     */
    fun send(
        address: String,
        port: Int,
        message: ByteArray,
        offset: Int,
        length: Int
    ): String? {
        FLog.d(TAG, "sendMessage : $address, $port, $message, $offset, $length")
        var errMsg: String? = null
        try {
            val inetAddress = InetAddress.getByName(address)
            val sendPacket =
                DatagramPacket(message, offset, length, inetAddress, port)
            socket?.send(sendPacket)
            // The payload is decoded as UTF-8 only when logging is on.
            if (FLog.isEnableLog) {
                FLog.d(
                    TAG,
                    "sendMessage succeed : ${String(message, Charsets.UTF_8)}, $address, $port"
                )
            }
        } catch (e: Exception) {
            if (FLog.isEnableLog) {
                FLog.d(
                    TAG,
                    "sendMessage failed : ${String(message, Charsets.UTF_8)}, $address, $port"
                )
            }
            errMsg = e.message ?: ""
        }
        return errMsg
    }

    /**
     * onMessage and onError are called on the receive thread, not on the thread that bound the
     * socket.
     */
    interface UdpSocketCallback {

        fun onMessage(
            socketId: String,
            address: String,
            family: String,
            port: Int,
            size: Int,
            message: String
        )

        fun onError(errMsg: String)

    }

}
