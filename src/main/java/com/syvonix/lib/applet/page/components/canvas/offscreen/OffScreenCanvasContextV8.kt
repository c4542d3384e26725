/*
 * Draws rectangles and text for a V8 script runtime onto iCanvas.canvas. It takes coordinates in
 * logical units, scales them by the canvas pixel ratios and truncates them to whole pixels. One
 * Paint is shared by every call: fill and stroke set its color and style just before each draw,
 * and computeRealY shifts the y of text according to baseline. measureText builds a V8Object, so
 * initV8Runtime must be called before it.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas4.context.ContextAttributes
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import kotlin.math.abs

class OffScreenCanvasContextV8(override val iCanvas: OffScreenCanvasV8) : ICanvasContext {
    private lateinit var v8: V8
    /**
     * Built during construction, so iCanvas must already supply a Context; the text size is 10
     * times density, for example 30 px at density 3.0.
     */
    private val paint = Paint().apply {
        typeface = Typeface.SANS_SERIF
        textSize = 10 * context.getDensity()
    }

    private var fillStyle = paint.color
    private var strokeStyle = paint.color
    private var baseline = "alphabetic"

    fun clearRect(x: Double, y: Double, width: Double, height: Double) {
        val canvas = iCanvas.canvas
        canvas.save()
        // Clipping to the rectangle and then drawing with CLEAR mode zeroes only those pixels;
        // save and restore keep the clip from affecting later draws.
        canvas.clipRect(getPixelsX(x), getPixelsY(y), getPixelsX(x + width), getPixelsY(y + height))
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }

    /**
     * Converts to Int by truncating toward zero: ratio 2.0 and x 10.7 give 21.4, then 21.
     */
    private fun getPixelsX(x: Number): Int {
        return (iCanvas.pixelRatioX * x.toFloat()).toInt()
    }

    private fun getPixelsY(y: Number): Int {
        return (iCanvas.pixelRatioY * y.toFloat()).toInt()
    }

    /**
     * Font metrics above the baseline are negative and those below it are positive, so subtracting
     * them moves the drawn baseline. With ascent -20 and y 100, "top" draws at 120, and "middle"
     * with descent 5 gives 100 - (-7.5) = 107.5. Unknown baseline values act like "alphabetic".
     */
    private fun computeRealY(y: Float): Float {
        // "alphabetic" (default), "hanging", "top", "middle", "ideographic", "bottom"
        val realYOffset: Float
        when (baseline) {
            "alphabetic" -> {
                realYOffset = 0f
            }
            "hanging" -> {
                realYOffset = paint.fontMetrics.top
            }
            "top" -> {
                realYOffset = paint.fontMetrics.ascent
            }
            "middle" -> {
                realYOffset = (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
            }
            "ideographic" -> {
                realYOffset = paint.fontMetrics.bottom
            }
            "bottom" -> {
                realYOffset = paint.fontMetrics.descent
            }
            else -> {
                realYOffset = 0f
            }
        }
        return y - realYOffset
    }

    /**
     * The paint keeps this color and style after the block returns, until the next fill or stroke
     * call changes them.
     */
    private fun fill(block: (paint: Paint) -> Unit) {
        paint.color = fillStyle
        paint.style = Paint.Style.FILL
        block(paint)
    }

    fun fillRect(x: Double, y: Double, width: Double, height: Double) {
        fill {
            iCanvas.canvas.drawRect(
                getPixelsX(x).toFloat(),
                getPixelsY(y).toFloat(),
                getPixelsX(x + width).toFloat(),
                getPixelsY(y + height).toFloat(),
                it
            )
        }
    }

    /**
     * Expects text, x and y as the first three arguments, read through toString() and toFloat().
     * Further arguments are ignored; fewer than three arguments, or a non-numeric coordinate,
     * throw.
     */
    fun fillText(vararg args: Any) {
        val text = args[0].toString()
        val x = getPixelsX(args[1].toString().toFloat()).toFloat()
        val y = computeRealY(getPixelsY(args[2].toString().toFloat()).toFloat())
        fill {
            iCanvas.canvas.drawText(text, x, y, it)
        }
    }

    val context: Context
        get() = iCanvas.getContext()

    override val canvasType: ICanvasContext.Type
        get() = ICanvasContext.Type.TWO_D

    override fun initV8Runtime(v8: V8) {
        this.v8 = v8
    }

    override val isContextLost: Boolean
        get() = TODO("Not yet implemented")

    /**
     * Paint measures in pixels, so each value is divided by pixelRatioX to return logical units,
     * and abs turns the negative top and ascent into positive distances. Text 60 px wide at ratio
     * 2.0 reports a width of 30.
     */
    fun measureText(text: String): V8Object {
        val measureTextWidthValue = paint.measureText(text)
        val width = measureTextWidthValue / iCanvas.pixelRatioX
        val result = V8Object(v8)
        result.add("width", width.toDouble())
        result.add("fontBoundingBoxAscent", abs(paint.fontMetrics.top).toDouble() / iCanvas.pixelRatioX)
        result.add("fontBoundingBoxDescent", abs(paint.fontMetrics.bottom).toDouble() / iCanvas.pixelRatioX)
        result.add("actualBoundingBoxAscent", abs(paint.fontMetrics.ascent).toDouble() / iCanvas.pixelRatioX)
        result.add("actualBoundingBoxDescent", abs(paint.fontMetrics.descent).toDouble() / iCanvas.pixelRatioX)
        return result
    }

    private fun stroke(block: (paint: Paint) -> Unit) {
        paint.color = strokeStyle
        paint.style = Paint.Style.STROKE
        block(paint)
    }

    fun strokeText(vararg args: Any) {
        val text = args[0].toString()
        val x = getPixelsX(args[1].toString().toFloat()).toFloat()
        val y = computeRealY(getPixelsY(args[2].toString().toFloat()).toFloat())
        stroke {
            iCanvas.canvas.drawText(text, x, y, it)
        }
    }

    override val contextAttributes: ContextAttributes
        get() = TODO("Not yet implemented")

    companion object {
        private const val TAG = "OffScreenCanvasContextV8"
    }
}
