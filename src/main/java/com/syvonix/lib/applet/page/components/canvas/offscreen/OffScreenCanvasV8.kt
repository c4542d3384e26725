/*
 * Keeps an off-screen drawing surface backed by an ARGB_8888 bitmap that starts at the display's
 * full pixel size. A single Canvas is created once and kept. Resizing swaps a new bitmap into that
 * Canvas and recycles the old one, so `bitmap` returns whatever bitmap the Canvas currently draws
 * into. Every getContext call returns the same V8 context. Reading the dp and pixel-ratio
 * properties throws NotImplementedError, and renderer does nothing.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import org.json.JSONObject
import kotlin.text.Regex

class OffScreenCanvasV8(
        override val canvasId: String,
        private val activity: Activity
) : ICanvas {

    /**
     * The same Canvas object lives for the whole instance; only its backing bitmap changes.
     */
    internal val canvas: Canvas
    private var drawingBitmap: Bitmap

    /**
     * At 4 bytes per pixel, a 1080x2340 display gives a bitmap of about 10 MB.
     */
    init {
        val metrics = activity.resources
        drawingBitmap = Bitmap.createBitmap(
                metrics.displayMetrics.widthPixels,
                metrics.displayMetrics.heightPixels,
                Bitmap.Config.ARGB_8888
        )
        canvas = Canvas(drawingBitmap)
    }

    private fun resize(width: Int, height: Int) {
        // An unchanged size keeps the drawing. Any other size gives a blank bitmap, because old
        // pixels are not copied.
        if (width == canvas.width && height == canvas.height) {
            return
        }
        val bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        )
        // The canvas is pointed at the new bitmap before the old one is recycled, so it never
        // draws into a recycled bitmap.
        canvas.setBitmap(bitmap)
        drawingBitmap.recycle()
        drawingBitmap = bitmap
    }

    private fun setHeight(height: Int) {
        // Bitmap.createBitmap throws for sizes of zero or less, so those values are ignored here.
        if (height <= 0) {
            return
        }
        resize(canvas.width, height)
    }

    private fun setWidth(width: Int) {
        if (width <= 0) {
            return
        }
        resize(width, canvas.height)
    }

    override val bitmap: Bitmap
        get() = drawingBitmap

    // One context per canvas, so its styles and V8 runtime stay between calls.
    override val canvasContext: OffScreenCanvasContextV8 = OffScreenCanvasContextV8(this)

    override fun getContext(): Context = activity

    /**
     * type and options are ignored, so every caller gets the same context and shares its state.
     */
    override fun getContext(type: String, options: JSONObject?): ICanvasContext? {
        return canvasContext
    }

    override val heightDp: Float
        get() = TODO("Not supported yet")

    override val pixelRatioX: Float
        get() = TODO("Not supported yet")

    override val pixelRatioY: Float
        get() = TODO("Not supported yet")

    override val widthDp: Float
        get() = TODO("Not supported yet")

    /**
     * 执行渲染
     */
    override fun renderer() = Unit

    companion object {
        private const val TAG = "OffScreenCanvasV8"

        /**
         * For a String, this takes the first run of digits: "300px" gives 300, "-20" gives 20,
         * "1.5" gives 1, and "abc" gives 0. A Number is truncated, and any other type throws.
         */
        private fun Any.parseToInt(): Int = when (this@parseToInt) {
            is String -> Regex("\\d+").find(this@parseToInt)?.value?.toInt() ?: 0
            is Number -> this@parseToInt.toInt()
            else -> throw IllegalArgumentException(
                    "can not parseNumber, unsupported type ${this@parseToInt::class.java.name}"
            )
        }
    }
}
