package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Receives an image loaded by [ImageLoader] as a Bitmap, on the main thread.
 */
interface BitmapCallback {

    fun onLoadSuccess(r: Bitmap)

    fun onLoadFailure()
}
