// Stand-in for com.facebook.stetho:stetho (NetworkEventReporter), which is not available offline.
// Only the members the app calls for WebSocket reporting.
package com.facebook.stetho.inspector.network;

public interface NetworkEventReporter {

    /** One WebSocket frame as the inspector shows it. */
    interface InspectorWebSocketFrame {
        String requestId();

        int opcode();

        boolean mask();

        String payloadData();
    }

    boolean isEnabled();

    String nextRequestId();

    void webSocketCreated(String requestId, String url);

    void webSocketClosed(String requestId);

    void webSocketFrameSent(InspectorWebSocketFrame frame);

    void webSocketFrameReceived(InspectorWebSocketFrame frame);

    void webSocketFrameError(String requestId, String errorMessage);
}
