/*
 * Renders into an in-memory ARGB_8888 bitmap sized to the physical pixel dimensions, with its
 * canvas scaled by density so that drawing uses dp units. It can also be built from another
 * canvas, sharing that canvas's sizes under an id suffixed with offscreen. Resize and flush do
 * nothing, and release recycles the bitmap, after which it must not be drawn on.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.base.BitmapCanvas
import com.syvonix.lib.applet.canvas.base.Canvas2
import com.syvonix.lib.applet.canvas2.CanvasContext
import com.syvonix.lib.applet.canvas.context.OffscreenCanvasContext
import com.syvonix.lib.applet.modules.ext.pixels2dp
import com.syvonix.lib.applet.utils.FloatSize
import com.syvonix.lib.applet.utils.IntSize

class OffscreenCanvas(
    override val androidContext: Context,
    override val canvasId: String,
    // 像素
    override val physicalSize: IntSize,
    // dp
    override val logicSize: FloatSize = FloatSize(
        physicalSize.width.pixels2dp(androidContext),
        physicalSize.height.pixels2dp(androidContext)
    )
) : BitmapCanvas {

    constructor(canvas: Canvas2) : this(
        canvas.androidContext,
        canvas.canvasId + "-offscreen",
        canvas.physicalSize,
        canvas.logicSize
    )

    override val bitmap: Bitmap =
        Bitmap.createBitmap(physicalSize.width.toInt(), physicalSize.height.toInt(), Bitmap.Config.ARGB_8888)
    override val androidCanvas: Canvas = Canvas(bitmap)
    override val canvasContext: CanvasContext = OffscreenCanvasContext(this)
    override val isReady = true
    override val screenType: Int = 1

    init {
        // Scaling once here lets callers draw in dp without converting each coordinate.
        androidCanvas.scale(densityX, densityY)
    }

    override fun resize(width: Float, height: Float) {

    }

    override fun flush() {
    }

    fun release() {
        bitmap.recycle()
    }

    companion object {
    }
}
