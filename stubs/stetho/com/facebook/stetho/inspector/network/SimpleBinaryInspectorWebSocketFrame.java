// Stand-in for com.facebook.stetho:stetho (SimpleBinaryInspectorWebSocketFrame), not available offline.
package com.facebook.stetho.inspector.network;

import java.nio.charset.StandardCharsets;

/**
 * Binary WebSocket frame, opcode 2, unmasked; payload bytes read as ISO-8859-1 text.
 */
public class SimpleBinaryInspectorWebSocketFrame implements NetworkEventReporter.InspectorWebSocketFrame {
    private final String requestId;
    private final byte[] payload;

    public SimpleBinaryInspectorWebSocketFrame(String requestId, byte[] payload) {
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public String requestId() {
        return requestId;
    }

    @Override
    public int opcode() {
        return 2;
    }

    @Override
    public boolean mask() {
        return false;
    }

    @Override
    public String payloadData() {
        return new String(payload, StandardCharsets.ISO_8859_1);
    }
}
