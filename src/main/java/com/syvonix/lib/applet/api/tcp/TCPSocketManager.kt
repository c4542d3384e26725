/*
 * Keeps the TCPSockets created for one host by id and turns their callbacks into JSON onTCPEvent
 * messages sent through the host's service bridge. connect runs each blocking session on a shared
 * cached thread pool, so every live connection holds one pool thread. Sends go through one shared
 * single-thread executor, so writes across all sockets run in call order, while close runs on the
 * caller's thread. Each public method returns null on success, or an error message when the id is
 * unknown or, for create, already taken.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.concurrent.Executors

internal class TCPSocketManager(private val host: Host) : TCPSocket.SocketCallback {
    companion object {
        /**
         * Held in the companion object, so every manager shares these executors.
         */
        private val executorService by lazy {
            Executors.newCachedThreadPool()
        }

        private val sendExecutorService by lazy {
            Executors.newSingleThreadExecutor()
        }
    }

    /**
     * Ids stay registered after a socket closes and only closeAll empties the list, so create with
     * a used id keeps failing until then.
     */
    private val tcpSockets by lazy {
        mutableListOf<TCPSocket>()
    }

    private fun socketNotFoundMessage(socketId: String): String {
        return "TCP Socket with socketId $socketId does not exist"
    }

    fun connect(
            socketId: String,
            address: String,
            port: Int,
            time: Int
    ): String? {
        val tcpSocket = tcpSockets.find { it.socketId == socketId }
                ?: return socketNotFoundMessage(socketId)
        // Returns at once; the connection result arrives later through the callbacks.
        executorService.execute {
            tcpSocket.connect(address, port, time)
        }
        return null
    }

    fun close(socketId: String): String? {
        val tcpSocket = tcpSockets.find { it.socketId == socketId }
                ?: return socketNotFoundMessage(socketId)
        tcpSocket.close()
        return null
    }

    fun create(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket == null) {
            tcpSockets.add(TCPSocket(socketId, this))
            return null
        }
        return "TCP Socket with socketId $socketId already exist"
    }

    override fun onClose(socketId: String) {
        JSONObject()
                .put("type", "onClose")
                .put("socketId", socketId)
                .toString()
                .let { host.sendToServiceJSBridge("onTCPEvent", it, 0) }
    }

    fun send(
            socketId: String,
            message: ByteArray
    ): String? {
        val tcpSocket = tcpSockets.find { it.socketId == socketId }
                ?: return socketNotFoundMessage(socketId)
        // Queued rather than run here, so a null return means only that the socket exists.
        sendExecutorService.execute {
            tcpSocket.send(message)
        }
        return null
    }

    override fun onConnect(socketId: String) {
        JSONObject()
                .put("type", "onConnect")
                .put("socketId", socketId)
                .toString()
                .let { host.sendToServiceJSBridge("onTCPEvent", it, 0) }
    }

    /**
     * A null message becomes an empty errMsg; the event is shaped as {type:"onError", socketId,
     * payload:{errMsg, errCode}}.
     */
    override fun onError(socketId: String, msg: String?, code: Int) {
        JSONObject()
                .put("type", "onError")
                .put("socketId", socketId)
                .put("payload", JSONObject()
                    .put("errMsg", msg ?: "")
                    .put("errCode", code)
                )
                .toString()
                .let {
                    host.sendToServiceJSBridge("onTCPEvent", it, 0)
                }
    }

    /**
     * The info built by receiveLoop is forwarded unchanged as the payload.
     */
    override fun onMessage(socketId: String, info: JSONObject) {
        JSONObject()
                .put("type", "onMessage")
                .put("socketId", socketId)
                .put("payload", info)
                .toString()
                .let {
                    host.sendToServiceJSBridge("onTCPEvent", it, 0)
                }
    }

    /**
     * Closes each socket without emitting onClose from here, then forgets all ids.
     */
    fun closeAll() {
        tcpSockets.forEach { it.closeSocket() }
        tcpSockets.clear()
    }
}
