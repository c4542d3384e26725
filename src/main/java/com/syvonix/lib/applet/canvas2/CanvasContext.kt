/*
 * Declares a canvas-style drawing context that extends CanvasBase with path building, rectangle,
 * text, pixel and image calls, plus transform and save/restore state methods. Path geometry and
 * transforms take Float coordinates, while image and pixel calls take Int pixel positions.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.CanvasBase
import com.syvonix.lib.applet.canvas.text.TextMetrics
import com.syvonix.lib.applet.canvas.image.CanvasImage
import com.syvonix.lib.applet.canvas.image.ImageBitmap
import org.json.JSONException
import org.json.JSONObject

interface CanvasContext : CanvasBase {

    @Throws(JSONException::class)
    fun serializeOptions(options: JSONObject): String

    /**
     * The first four Ints describe the source rectangle and the last four the destination, so
     * swapping the groups compiles silently.
     */
    fun drawImage(image: CanvasImage, sx: Int, sy: Int, sWidth: Int, sHeight: Int, dx: Int, dy: Int, dWidth: Int, dHeight: Int)

    fun scale(x: Float, y: Float)

    fun moveTo(x: Float, y: Float)

    fun lineTo(x: Float, y: Float)

    fun strokeRect(x: Float, y: Float, width: Float, height: Float)

    fun fillRect(x: Float, y: Float, width: Float, height: Float)

    fun setFillColor(color: String)

    fun setStrokeColor(color: String)

    /**
     * Takes a CSS font string such as "bold 16px sans-serif".
     */
    fun setFont(font: String)

    fun clearRect(x: Float, y: Float, width: Float, height: Float)

    fun beginPath()

    fun save()

    /**
     * Takes the same six values in the same order as transform, so either can be called with one
     * matrix.
     */
    fun setTransform(m11: Float, m12: Float, m21: Float, m22: Float, dx: Float, dy: Float)

    /**
     * The transform state a new context starts with (identity).
     */
    fun base(): CanvasBase.State

    /**
     * Replaces the current transform with the given state.
     */
    fun setPaintStyle(state: CanvasBase.State)

    fun transform(m11: Float, m12: Float, m21: Float, m22: Float, dx: Float, dy: Float)

    fun fill()

    fun restore()

    fun translate(x: Float, y: Float)

    /**
     * Redeclared with override, so one implementation satisfies both this interface and
     * CanvasBase.
     */
    override fun setLineWidth(width: Float)

    fun stroke()

    fun addRect(x: Float, y: Float, width: Float, height: Float)

    fun reset()

    fun clipRect(x: Float, y: Float, width: Float, height: Float)

    fun flush()

    fun drawRect(x: Float, y: Float, width: Float, height: Float)

    fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, antiClockwise: Boolean)

    fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float)

    fun closePath()

    fun fillText(text: String, x: Float, y: Float)

    fun strokeText(text: String, x: Float, y: Float)

    fun measureText(text: String): TextMetrics

    fun putImageData(imageData: ImageBitmap, dx: Int, dy: Int, dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int)

    fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float)

    /**
     * Returns the same ImageBitmap type that putImageData accepts, so created data can be passed
     * straight back.
     */
    fun createImageData(sx: Int, sy: Int, width: Int, height: Int): ImageBitmap
}
