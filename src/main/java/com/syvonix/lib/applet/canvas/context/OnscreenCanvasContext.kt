package com.syvonix.lib.applet.canvas.context

import android.graphics.Paint
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.base.BitmapCanvas
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import com.syvonix.lib.applet.utils.FloatSize
import com.syvonix.lib.applet.utils.IntSize

/**
 * Draws on an offscreen bitmap the size of the view, and shows that bitmap on the view's surface
 * at the end of each frame. A surface loses its pixels between frames; the bitmap keeps them, so
 * a batch with reserve adds to what was drawn before, and the pixels can be read back.
 */
class OnscreenCanvasContext(
    private val view: OnscreenCanvas2D
) : BaseCanvasContext(view.androidContext) {

    /**
     * Set once the surface has a size; until then frames are drawn on the bitmap only.
     */
    var surfaceAvailable: Boolean = false

    private var backing: OffscreenCanvas? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * A view size change (in pixels or in dp) starts a new, empty bitmap of the new size.
     */
    override fun surface(): BitmapCanvas {
        val width = view.physicalSize.width.coerceAtLeast(1)
        val height = view.physicalSize.height.coerceAtLeast(1)
        val logicWidth = view.logicSize.width
        val logicHeight = view.logicSize.height
        val logicSize = if (logicWidth > 0f && logicHeight > 0f) {
            FloatSize(logicWidth, logicHeight)
        } else {
            FloatSize(width / view.resources.displayMetrics.density, height / view.resources.displayMetrics.density)
        }
        val current = backing
        if (current != null &&
            current.physicalSize.width == width && current.physicalSize.height == height &&
            current.logicSize.width == logicSize.width && current.logicSize.height == logicSize.height
        ) {
            return current
        }
        current?.release()
        return OffscreenCanvas(view.androidContext, view.canvasId + "-offscreen", IntSize(width, height), logicSize)
            .also { backing = it }
    }

    /**
     * Makes sure the bitmap matches the view's size before a frame is drawn.
     */
    fun beginFrame() {
        surface()
    }

    /**
     * Shows the bitmap on the surface and posts it.
     */
    fun endFrame() {
        val bitmapCanvas = surface()
        if (!surfaceAvailable || !view.isReady) {
            return
        }
        val surfaceCanvas = view.androidCanvas
        surfaceCanvas.drawBitmap(
            bitmapCanvas.bitmap,
            null,
            RectF(0f, 0f, view.logicSize.width, view.logicSize.height),
            bitmapPaint
        )
        view.flush()
    }

    override fun flush() {
        endFrame()
    }
}
