// Stand-in for com.facebook.stetho:stetho (NetworkEventReporterImpl), which is not available offline.
// Without the Stetho inspector no devtools client can attach, so the reporter is never enabled and
// reports nothing; request ids are still drawn in sequence.
package com.facebook.stetho.inspector.network;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkEventReporterImpl implements NetworkEventReporter {

    private static NetworkEventReporterImpl instance;

    private final AtomicInteger nextRequestId = new AtomicInteger(0);

    private NetworkEventReporterImpl() {
    }

    public static synchronized NetworkEventReporter get() {
        if (instance == null) {
            instance = new NetworkEventReporterImpl();
        }
        return instance;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String nextRequestId() {
        return String.valueOf(nextRequestId.getAndIncrement());
    }

    @Override
    public void webSocketCreated(String requestId, String url) {
    }

    @Override
    public void webSocketClosed(String requestId) {
    }

    @Override
    public void webSocketFrameSent(InspectorWebSocketFrame frame) {
    }

    @Override
    public void webSocketFrameReceived(InspectorWebSocketFrame frame) {
    }

    @Override
    public void webSocketFrameError(String requestId, String errorMessage) {
    }
}
