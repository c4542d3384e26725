/*
 * Exposes Bitmap.recycle as a function value to pass around.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap

internal object RecycleBitmapAction : (Bitmap) -> Unit {

    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
