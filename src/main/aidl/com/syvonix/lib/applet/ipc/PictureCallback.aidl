package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;

/** Receives a picture of the applet screen. */
interface PictureCallback {
    void onCaptured(in Bitmap bitmap);
}
