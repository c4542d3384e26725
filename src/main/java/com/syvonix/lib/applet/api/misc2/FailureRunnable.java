/*
 * Runs on the UI thread to fail the caller's callback when no menu icon could be found.
 */
package com.syvonix.lib.applet.api.misc2;

class FailureRunnable implements Runnable {
    final ImageCallbackAdapter adapter;
    FailureRunnable(ImageCallbackAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.callback.onFail();
    }
}
