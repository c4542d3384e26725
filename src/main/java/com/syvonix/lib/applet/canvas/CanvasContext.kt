package com.syvonix.lib.applet.canvas

import android.graphics.Bitmap

/**
 * A drawing context whose pixels can be read as a bitmap.
 */
interface CanvasContext {
    val bitmap: Bitmap
}
