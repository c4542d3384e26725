/*
 * Runs on the UI thread and passes the loaded bitmap, with the adapter's saved state, to
 * sendMenuItemClick so the click is forwarded with that icon.
 */
package com.syvonix.lib.applet.api.misc2;

import android.graphics.Bitmap;

class BitmapSuccessRunnable implements Runnable {
    final ImageCallbackAdapter adapter;
    final Bitmap bitmap;
    BitmapSuccessRunnable(ImageCallbackAdapter adapter, Bitmap bitmap) {
        this.adapter = adapter;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        adapter.menuApi.sendMenuItemClick(adapter.appInfo, adapter.params, bitmap, adapter.callback, adapter.menuCallback);
    }
}
