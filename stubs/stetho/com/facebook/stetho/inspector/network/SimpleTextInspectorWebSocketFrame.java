// Stand-in for com.facebook.stetho:stetho (SimpleTextInspectorWebSocketFrame), not available offline.
package com.facebook.stetho.inspector.network;

/**
 * Text WebSocket frame, opcode 1, unmasked, returning its payload unchanged.
 */
public class SimpleTextInspectorWebSocketFrame implements NetworkEventReporter.InspectorWebSocketFrame {
    private final String requestId;
    private final String payload;

    public SimpleTextInspectorWebSocketFrame(String requestId, String payload) {
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public String requestId() {
        return requestId;
    }

    @Override
    public int opcode() {
        return 1;
    }

    @Override
    public boolean mask() {
        return false;
    }

    @Override
    public String payloadData() {
        return payload;
    }
}
