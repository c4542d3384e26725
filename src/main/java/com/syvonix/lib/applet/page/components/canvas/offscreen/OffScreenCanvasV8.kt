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
        private val canvasId: String,
        private val activity: Activity
) : ICanvas {

    internal val canvas: Canvas
    private var drawingBitmap: Bitmap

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
        if (width == canvas.width && height == canvas.height) {
            return
        }
        val bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        )
        canvas.setBitmap(bitmap)
        drawingBitmap.recycle()
        drawingBitmap = bitmap
    }

    private fun setHeight(height: Int) {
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

    override fun getBitmap(): Bitmap = drawingBitmap

    override fun getCanvasContext(): ICanvasContext {
        return OffScreenCanvasContextV8(this)
    }

    override fun getCanvasId(): String = canvasId

    override fun getContext(): Context = activity

    override fun getContext(type: String, options: JSONObject?): ICanvasContext? {
        return getCanvasContext()
    }

    override fun getHeightDp(): Float {
        TODO("Not supported yet")
    }

    override fun getPixelRatioX(): Float {
        TODO("Not supported yet")
    }

    override fun getPixelRatioY(): Float {
        TODO("Not supported yet")
    }

    override fun getWidthDp(): Float {
        TODO("Not supported yet")
    }

    /**
     * 执行渲染
     */
    override fun renderer() = Unit

    companion object {
        private const val TAG = "OffScreenCanvasV8"

        private fun Any.parseToInt(): Int = when (this@parseToInt) {
            is String -> Regex("\\d+").find(this@parseToInt)?.value?.toInt() ?: 0
            is Number -> this@parseToInt.toInt()
            else -> throw IllegalArgumentException(
                    "can not parseNumber, unsupported type ${this@parseToInt::class.java.name}"
            )
        }
    }
}
