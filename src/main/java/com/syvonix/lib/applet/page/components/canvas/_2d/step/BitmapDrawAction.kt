/*
 * Base for draw actions that hold one optional bitmap. The bitmap is drawn only while it exists
 * and is not recycled, and it is released on recycle.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Bitmap
import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

internal abstract class BitmapDrawAction(var bitmap: Bitmap?) : OnDrawAction {

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        // Copied to a local so the null check, the recycled check and the draw all use one
        // reference, since the property is mutable.
        val bitmap = this.bitmap
        if (bitmap != null && !bitmap.isRecycled) {
            onDrawBitmap(canvas, bitmap)
        }
    }

    override fun onRecycle() {
        val bitmap = this.bitmap
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
            // Cleared only after recycling, so later onDraw calls skip drawing.
            this.bitmap = null
        }
    }

    abstract fun onDrawBitmap(canvas: Canvas, bitmap: Bitmap)

}
