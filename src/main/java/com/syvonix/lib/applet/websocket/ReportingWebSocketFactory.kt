/*
 * Wraps every WebSocket made by the given client so that its events and frames in both directions
 * are passed to reporter, all under one requestId per connection. newWebSocket draws the id, wraps
 * the caller's listener in ReportingListener for incoming events, and wraps the returned socket in
 * ReportingWebSocket for outgoing sends. Each incoming callback runs the caller's listener first
 * and reports only when reporter.isEnabled() is true.
 */
package com.syvonix.lib.applet.websocket

import com.facebook.stetho.inspector.network.NetworkEventReporterImpl
import com.facebook.stetho.inspector.network.SimpleBinaryInspectorWebSocketFrame
import com.facebook.stetho.inspector.network.SimpleTextInspectorWebSocketFrame
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class ReportingWebSocketFactory(private val httpClient: OkHttpClient) : WebSocket.Factory {
    private val reporter = NetworkEventReporterImpl.get()

    override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        // One id per connection, shared by both wrappers so that incoming and outgoing reports for
        // that connection carry the same key.
        val requestId = reporter.nextRequestId()
        val reportingListener = ReportingListener(listener, requestId)
        val webSocket = httpClient.newWebSocket(request, reportingListener)
        return ReportingWebSocket(webSocket, requestId)
    }

    inner class ReportingListener(private val listener: WebSocketListener, private val requestId: String) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            listener.onOpen(ReportingWebSocket(webSocket, requestId), response)
            if (reporter.isEnabled()) {
                reporter.webSocketCreated(requestId, webSocket.request().url().toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosing(ReportingWebSocket(webSocket, requestId), code, reason)
            // 1000 is the normal-closure code, and echoing it back completes the closing
            // handshake; other codes are left to the caller's listener. A failing close is
            // printed, not thrown, so the callback still returns.
            if (code == 1000) {
                try {
                    webSocket.close(code, reason)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosed(ReportingWebSocket(webSocket, requestId), code, reason)
            // Closing is reported here and not in ReportingWebSocket.close, so it is reported once
            // the connection has actually closed.
            if (reporter.isEnabled()) {
                reporter.webSocketClosed(requestId)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listener.onFailure(ReportingWebSocket(webSocket, requestId), t, response)
            if (reporter.isEnabled()) {
                reporter.webSocketFrameError(requestId, t.message)
                reporter.webSocketClosed(requestId)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listener.onMessage(ReportingWebSocket(webSocket, requestId), bytes)
            if (reporter.isEnabled()) {
                reporter.webSocketFrameReceived(SimpleBinaryInspectorWebSocketFrame(requestId, bytes.toByteArray()))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            listener.onMessage(ReportingWebSocket(webSocket, requestId), text)
            if (reporter.isEnabled()) {
                reporter.webSocketFrameReceived(SimpleTextInspectorWebSocketFrame(requestId, text))
            }
        }

    }

    inner class ReportingWebSocket(private val webSocket: WebSocket, private val requestId: String) : WebSocket {

        /**
         * This field shadows the factory's reporter, so the sends below use this one.
         */
        private val reporter = NetworkEventReporterImpl.get()

        override fun request(): Request {
            return webSocket.request()
        }

        /**
         * The frame is reported before it is handed on, so it is reported even when send returns
         * false.
         */
        override fun send(text: String): Boolean {
            if (reporter.isEnabled()) {
                reporter.webSocketFrameSent(SimpleTextInspectorWebSocketFrame(requestId, text))
            }
            return webSocket.send(text)
        }

        override fun send(bytes: ByteString): Boolean {
            if (reporter.isEnabled()) {
                reporter.webSocketFrameSent(SimpleBinaryInspectorWebSocketFrame(requestId, bytes.toByteArray()))
            }
            return webSocket.send(bytes)
        }

        override fun close(code: Int, reason: String?): Boolean {
            return webSocket.close(code, reason)
        }

        override fun queueSize(): Long {
            return webSocket.queueSize()
        }

        override fun cancel() {
            webSocket.cancel()
        }

        override fun equals(other: Any?): Boolean = other is ReportingWebSocket && other.webSocket == webSocket

        override fun hashCode(): Int = webSocket.hashCode()
    }
}
