/*
 * Wraps an optional bitmap; width and height read zero when it is null.
 */
package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap

interface CanvasImage {
    val bitmap: Bitmap?

    val height: Int
        get() = bitmap?.height ?: 0

    val width: Int
        get() = bitmap?.width ?: 0
}
