/*
 * Marks a Canvas2 whose drawing is backed by an Android Bitmap.
 */
package com.syvonix.lib.applet.canvas.base

import android.graphics.Bitmap

interface BitmapCanvas : Canvas2 {
    val bitmap: Bitmap
}
