/*
 * Runs canvas2 drawing commands on the bitmap that surface() returns, keeping a paint state (two
 * Paints plus style, alpha, shadow, baseline and font) and one path between calls.
 * serializeOptions takes a JSON batch, resets unless reserve is set, and sends each action to
 * CanvasCommands.apply, which calls back into the setters and draw methods here; it then flushes
 * once. save and restore pair a copy of the paint state on a stack with a save of the android
 * canvas, so paint, clip and transform come back together. The drawCanvas getter records a base
 * save count for each canvas so that reset can unwind every clip and transform at once. Pixel
 * methods skip the transform by drawing on a fresh Canvas over the bitmap.
 */
package com.syvonix.lib.applet.canvas.context

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.syvonix.lib.applet.canvas.base.BitmapCanvas
import com.syvonix.lib.applet.canvas.base.geometry.RoundRectPath
import com.syvonix.lib.applet.canvas.image.CanvasImage
import com.syvonix.lib.applet.canvas.image.ImageBitmap
import com.syvonix.lib.applet.canvas.text.CanvasBase
import com.syvonix.lib.applet.canvas.text.FontDelegate
import com.syvonix.lib.applet.canvas.text.PaintStyle
import com.syvonix.lib.applet.canvas.text.TextMetrics
import com.syvonix.lib.applet.canvas2.CanvasCommands
import com.syvonix.lib.applet.canvas2.CanvasContext
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject
import java.util.Stack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The canvas2 drawing API on an android Canvas, Paint and Path. Commands draw in logical units (dp)
 * on the bitmap of [surface], whose canvas is already scaled by density. Pixel calls
 * (createImageData, putImageData) take their position in logical units and move whole bitmap
 * pixels, so reading a region and putting it back at the same place restores it exactly.
 */
abstract class BaseCanvasContext internal constructor(
    private val androidContext: Context
) : CanvasContext {

    /**
     * The bitmap canvas the commands draw on.
     */
    protected abstract fun surface(): BitmapCanvas

    /**
     * The paint state that save and restore keep; the path and the pixels are not part of it.
     */
    private class DrawingState(
        val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL },
        val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Width 1 and miter limit 10 are the HTML canvas defaults for lineWidth and
            // miterLimit.
            style = Paint.Style.STROKE
            strokeWidth = 1f
            strokeMiter = 10f
        }
    ) {
        // Both styles start as opaque black; a style only reaches a paint in prepare, right before
        // a draw.
        var fillStyle: PaintStyle = PaintStyle.ColorFill(Color.BLACK)
        var strokeStyle: PaintStyle = PaintStyle.ColorFill(Color.BLACK)
        // Kept apart from the paint's own alpha and multiplied in by prepare, so changing the
        // style does not lose it.
        var globalAlpha = 1f
        var textBaseline = "alphabetic"
        var shadowBlur = 0f
        // A transparent shadow color turns the shadow off in prepare, whatever the blur and
        // offsets.
        var shadowColor = Color.TRANSPARENT
        var shadowOffsetX = 0f
        var shadowOffsetY = 0f
        // Null means no font has been set yet; the font getter fills in the default lazily.
        var font: CanvasBase.Font? = null

        // The paints go through the Paint copy constructor, so setters on the live state do not
        // change a saved one; the other fields are assigned as they are.
        fun copy(): DrawingState {
            return DrawingState(Paint(fillPaint), Paint(strokePaint)).also {
                it.fillStyle = fillStyle
                it.strokeStyle = strokeStyle
                it.globalAlpha = globalAlpha
                it.textBaseline = textBaseline
                it.shadowBlur = shadowBlur
                it.shadowColor = shadowColor
                it.shadowOffsetX = shadowOffsetX
                it.shadowOffsetY = shadowOffsetY
                it.font = font
            }
        }
    }

    /**
     * The live state; restore replaces this reference with the popped copy, so it must not be
     * cached elsewhere.
     */
    private var state = DrawingState()
    /**
     * Each entry matches one save on the android canvas, and restore pops both together.
     */
    private val savedStates = Stack<DrawingState>()
    private val path = RoundRectPath()
    /**
     * CLEAR mode writes transparent pixels whatever the paint color, which is how clearRect
     * erases.
     */
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    /**
     * Its alpha is set from globalAlpha on each drawImage; no style or shadow is applied to
     * images.
     */
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    /**
     * The canvas last seen, and the save count returned by its base save; restoreToCount on that
     * count undoes every later save.
     */
    private var currentCanvas: Canvas? = null
    private var baseSaveCount = 0

    /**
     * The android canvas of [surface]. A save is taken the first time a canvas is seen, so that
     * reset can drop every later clip and transform.
     */
    private val drawCanvas: Canvas
        get() {
            val canvas = surface().androidCanvas
            // surface() may hand back a different BitmapCanvas (for instance a new bitmap after a
            // resize), so this is checked on every access.
            if (canvas !== currentCanvas) {
                currentCanvas = canvas
                baseSaveCount = canvas.save()
            }
            return canvas
        }

    /**
     * Returns an empty string after drawing; a batch without actions still resets (unless reserve
     * is set) and flushes.
     */
    override fun serializeOptions(options: JSONObject): String {
        // Without reserve, a batch starts from a clear canvas and the default state.
        if (!options.optBoolean("reserve", false)) {
            reset()
        }
        val actions = options.optJSONArray("actions")
        if (actions != null) {
            for (i in 0 until actions.length()) {
                // Entries that are not objects are skipped; a missing method name comes out of
                // optString as an empty string and is skipped by CanvasCommands.apply.
                val action = actions.optJSONObject(i) ?: continue
                CanvasCommands.apply(this, action.optString("method"), action.optJSONArray("data"))
            }
        }
        // Flushes once per batch, not once per command.
        flush()
        return ""
    }

    // ---- CanvasBase: paint state ----

    override fun setFillStyle(fillStyle: PaintStyle) {
        state.fillStyle = fillStyle
    }

    override fun setStrokeStyle(strokeStyle: PaintStyle) {
        state.strokeStyle = strokeStyle
    }

    override fun setFillColor(color: String) {
        setFillStyle(PaintStyle.ColorFill(ColorUtil.parseColor(color)))
    }

    override fun setStrokeColor(color: String) {
        setStrokeStyle(PaintStyle.ColorFill(ColorUtil.parseColor(color)))
    }

    override fun setShadowBlur(shadowBlur: Float) {
        state.shadowBlur = shadowBlur
    }

    override fun setShadowColor(shadowColor: String) {
        state.shadowColor = ColorUtil.parseColor(shadowColor)
    }

    override fun setShadowOffsetX(shadowOffsetX: Float) {
        state.shadowOffsetX = shadowOffsetX
    }

    override fun setShadowOffsetY(shadowOffsetY: Float) {
        state.shadowOffsetY = shadowOffsetY
    }

    override fun setGlobalAlpha(globalAlpha: Float) {
        state.globalAlpha = globalAlpha
    }

    /**
     * Alpha on the 0..255 scale.
     */
    override fun setAlpha(alpha: Int) {
        // For example 128 gives about 0.502.
        setGlobalAlpha(alpha / 255f)
    }

    override var font: CanvasBase.Font
        get() = state.font ?: FontDelegate.DEFAULT.toFont(androidContext).also { state.font = it }
        set(value) {
            state.font = value
            // Both paints carry the typeface and size, so fillText and strokeText draw and measure
            // alike.
            forBothPaints {
                it.typeface = value.typeface
                it.textSize = value.textSize
            }
        }

    override fun setFont(font: String) {
        this.font = FontDelegate.parse(font).toFont(androidContext)
    }

    override fun setFontStyle(fontStyle: String) {
        // Reading font loads the default font when none is set.
        val current = font
        val bold = current.typeface.isBold
        // Boldness and size stay as they are; any value other than italic or oblique, such as
        // normal, turns italics off.
        val italic = fontStyle == "italic" || fontStyle == "oblique"
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        font = CanvasBase.Font(Typeface.create(current.typeface, style), current.textSize)
    }

    override fun setFontVariant(fontVariant: String) {
        // smcp is the OpenType small-caps feature; null clears any feature settings on both
        // paints.
        val features = if (fontVariant == "small-caps") "smcp" else null
        forBothPaints { it.fontFeatureSettings = features }
    }

    override fun setLineWidth(lineWidth: Float) {
        // The width lives in the stroke Paint, so save and restore keep it through the paint copy.
        state.strokePaint.strokeWidth = lineWidth
    }

    override fun setTextAlign(align: String) {
        val textAlign = when (align) {
            "center" -> Paint.Align.CENTER
            "right", "end" -> Paint.Align.RIGHT
            else -> Paint.Align.LEFT
        }
        // "start" and unknown values fall to LEFT.
        forBothPaints { it.textAlign = textAlign }
    }

    override fun setTextBaseline(baseline: String) {
        state.textBaseline = baseline
    }

    override fun setMiterLimit(limit: Float) {
        state.strokePaint.strokeMiter = limit
    }

    override fun setLineDash(lineDash: CanvasBase.LineDash) {
        val intervals = lineDash.intervals
        state.strokePaint.pathEffect = when {
            // An empty list turns dashes off.
            intervals.isEmpty() -> null
            // An odd list is repeated to make it even, as a canvas does with [5] -> [5, 5].
            intervals.size % 2 == 1 -> DashPathEffect(intervals + intervals, lineDash.phase)
            else -> DashPathEffect(intervals, lineDash.phase)
        }
    }

    /**
     * Text and font settings go to both paints so that fill and stroke text stay aligned.
     */
    private inline fun forBothPaints(block: (Paint) -> Unit) {
        block(state.fillPaint)
        block(state.strokePaint)
    }

    /**
     * Applies the style, the global alpha and the shadow to the paint before it draws.
     */
    private fun prepare(paint: Paint, style: PaintStyle): Paint {
        if (state.font == null) {
            // Runs the getter (loading the default font) and then the setter, which copies
            // typeface and size into both paints.
            font = font
        }
        style.applyTo(paint)
        // A shader draws with its own colors, so the paint is then taken as fully opaque; color
        // alpha 200 with globalAlpha 0.5 gives alpha 100.
        val baseAlpha = if (paint.shader == null) Color.alpha(paint.color) else 255
        // coerceIn keeps the result within 0..255 even when globalAlpha lies outside 0..1.
        paint.alpha = (baseAlpha * state.globalAlpha).roundToInt().coerceIn(0, 255)
        val hasShadow = Color.alpha(state.shadowColor) != 0 &&
                (state.shadowBlur > 0f || state.shadowOffsetX != 0f || state.shadowOffsetY != 0f)
        if (hasShadow) {
            // A zero radius would remove the layer; a hard shadow needs a tiny one.
            paint.setShadowLayer(
                if (state.shadowBlur > 0f) state.shadowBlur else 0.01f,
                state.shadowOffsetX,
                state.shadowOffsetY,
                state.shadowColor
            )
        } else {
            // The same Paint is reused from draw to draw, so a shadow from an earlier draw has to
            // be removed.
            paint.clearShadowLayer()
        }
        return paint
    }

    private fun fillPaint() = prepare(state.fillPaint, state.fillStyle)

    private fun strokePaint() = prepare(state.strokePaint, state.strokeStyle)

    // ---- paths ----

    override fun beginPath() {
        // Clears the subpaths only; clip and transform stay on the canvas.
        path.reset()
    }

    override fun closePath() {
        path.close()
    }

    override fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y)
    }

    override fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float) {
        path.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y)
    }

    /**
     * Adds a closed rectangle and starts a new subpath at its origin.
     */
    override fun addRect(x: Float, y: Float, width: Float, height: Float) {
        path.addRect(x, y, x + width, y + height, android.graphics.Path.Direction.CW)
        path.moveTo(x, y)
    }

    /**
     * Angles in radians; the arc is joined to the current point by a line.
     */
    override fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, antiClockwise: Boolean) {
        // Android arcs take a bounding rectangle and degrees, so the circle becomes its bounding
        // oval.
        val oval = RectF(x - radius, y - radius, x + radius, y + radius)
        val twoPi = (2 * PI).toFloat()
        // Clockwise, the sweep is end minus start brought into [0, 2π), or a full circle when the
        // difference is at least 2π; start 0 and end -π/2 give 3π/2, that is 270 degrees.
        val sweep = if (!antiClockwise) {
            val delta = endAngle - startAngle
            if (delta >= twoPi) twoPi else ((delta % twoPi) + twoPi) % twoPi
        } else {
            // Anticlockwise mirrors this with a negative sweep; start 0 and end π/2 give delta
            // -π/2, brought to 3π/2, so the sweep is -3π/2.
            val delta = startAngle - endAngle
            if (delta >= twoPi) -twoPi else -(((delta % twoPi) + twoPi) % twoPi)
        }
        val startDegrees = Math.toDegrees(startAngle.toDouble()).toFloat()
        val sweepDegrees = Math.toDegrees(sweep.toDouble()).toFloat()
        if (abs(sweepDegrees) >= 360f) {
            // A single 360 degree arcTo draws nothing, so a full circle goes in two halves.
            path.arcTo(oval, startDegrees, sweepDegrees / 2, false)
            // The second half starts where the first ends, so the two halves meet into one circle.
            path.arcTo(oval, startDegrees + sweepDegrees / 2, sweepDegrees / 2, false)
        } else {
            // forceMoveTo false keeps the line from the current point to the arc's start.
            path.arcTo(oval, startDegrees, sweepDegrees, false)
        }
        // The end point is computed from the angle on the oval rather than read back from the
        // path.
        moveToArcEnd(oval, startDegrees + sweepDegrees)
    }

    override fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        if (path.isEmpty) {
            path.moveTo(x1, y1)
        }
        path.addRoundedCorner(x1, y1, x2, y2, radius)
        // Moves the path's current point to where its drawing ends, so the next lineTo continues
        // from the rounded corner.
        moveToPathEnd()
    }

    /**
     * Brings the path's own last point to where its drawing ends (the arc's second tangent point).
     */
    private fun moveToPathEnd() {
        // forceClosed false measures each contour as drawn, without an added closing segment.
        val measure = PathMeasure(path, false)
        val end = FloatArray(2)
        var found = false
        // Walks every contour and keeps the end of the last one that has length; when none has
        // length the path is left unchanged.
        do {
            if (measure.length > 0f) {
                measure.getPosTan(measure.length, end, null)
                found = true
            }
        } while (measure.nextContour())
        if (found) {
            // This line has zero length in the drawing but makes that point the current one.
            path.lineTo(end[0], end[1])
        }
    }

    /**
     * The path keeps its own last point for arcTo; a zero-length line brings it to the arc's end.
     */
    private fun moveToArcEnd(oval: RectF, endDegrees: Float) {
        val radians = Math.toRadians(endDegrees.toDouble())
        path.lineTo(
            oval.centerX() + oval.width() / 2 * cos(radians).toFloat(),
            oval.centerY() + oval.height() / 2 * sin(radians).toFloat()
        )
    }

    override fun fill() {
        // The path stays in place after fill and stroke, so both can draw the same path until
        // beginPath.
        drawCanvas.drawPath(path, fillPaint())
    }

    override fun stroke() {
        drawCanvas.drawPath(path, strokePaint())
    }

    override fun clipRect(x: Float, y: Float, width: Float, height: Float) {
        // Clips only narrow the drawable area, and only restore or reset widen it again.
        drawCanvas.clipRect(x, y, x + width, y + height)
    }

    // ---- rectangles ----

    override fun fillRect(x: Float, y: Float, width: Float, height: Float) {
        drawCanvas.drawRect(x, y, x + width, y + height, fillPaint())
    }

    override fun strokeRect(x: Float, y: Float, width: Float, height: Float) {
        drawCanvas.drawRect(x, y, x + width, y + height, strokePaint())
    }

    /**
     * The outline of the rectangle, as strokeRect.
     */
    override fun drawRect(x: Float, y: Float, width: Float, height: Float) {
        strokeRect(x, y, width, height)
    }

    override fun clearRect(x: Float, y: Float, width: Float, height: Float) {
        // clearPaint ignores globalAlpha, shadow and style, but the transform and clip still
        // apply.
        drawCanvas.drawRect(x, y, x + width, y + height, clearPaint)
    }

    // ---- text ----

    override fun fillText(text: String, x: Float, y: Float) {
        val paint = fillPaint()
        // The offset is taken from this paint's font metrics, which depend on its typeface and
        // size.
        drawCanvas.drawText(text, x, baselineY(paint, y), paint)
    }

    override fun strokeText(text: String, x: Float, y: Float) {
        val paint = strokePaint()
        drawCanvas.drawText(text, x, baselineY(paint, y), paint)
    }

    override fun measureText(text: String): TextMetrics {
        if (state.font == null) {
            font = font
        }
        // The width comes from the fill paint; the stroke paint shares its typeface and size, so
        // it measures the same.
        return TextMetrics(state.fillPaint.measureText(text), state.fillPaint)
    }

    /**
     * Moves y from the requested baseline to the alphabetic one android draws on.
     */
    private fun baselineY(paint: Paint, y: Float): Float {
        // Android ascent is negative, so "top" with ascent -20 at y 10 draws on baseline 30;
        // "middle" with ascent -20 and descent 5 moves y down by 7.5.
        val metrics = paint.fontMetrics
        return when (state.textBaseline) {
            "top", "hanging" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom", "ideographic" -> y - metrics.descent
            else -> y
        }
    }

    // ---- transforms and state ----

    override fun save() {
        // The copy is pushed, not the live state, so setters called after save change only the
        // live one.
        savedStates.push(state.copy())
        drawCanvas.save()
    }

    override fun restore() {
        // An unmatched restore is ignored and neither stack is popped, which keeps the two stacks
        // in step.
        if (savedStates.isEmpty()) {
            return
        }
        state = savedStates.pop()
        drawCanvas.restore()
    }

    override fun scale(x: Float, y: Float) {
        drawCanvas.scale(x, y)
    }

    override fun translate(x: Float, y: Float) {
        drawCanvas.translate(x, y)
    }

    override fun transform(m11: Float, m12: Float, m21: Float, m22: Float, dx: Float, dy: Float) {
        drawCanvas.concat(toMatrix(m11, m12, m21, m22, dx, dy))
    }

    override fun setTransform(m11: Float, m12: Float, m21: Float, m22: Float, dx: Float, dy: Float) {
        val surface = surface()
        // setTransform replaces the whole matrix, so it starts from the density scale that maps
        // logical units to pixels and then applies the given matrix; density 2 with an identity
        // input gives a plain scale of 2.
        val matrix = Matrix().apply { setScale(surface.densityX, surface.densityY) }
        matrix.preConcat(toMatrix(m11, m12, m21, m22, dx, dy))
        drawCanvas.setMatrix(matrix)
    }

    /**
     * The identity state; passing it to setPaintStyle leaves only the density scale in the matrix.
     */
    override fun base(): CanvasBase.State = CanvasBase.State(1f, 0f, 0f, 1f, 0f, 0f)

    override fun setPaintStyle(state: CanvasBase.State) {
        setTransform(state.m11, state.m12, state.m21, state.m22, state.dx, state.dy)
    }

    private fun toMatrix(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float): Matrix {
        // Canvas transform(a, b, c, d, e, f) is the matrix [a c e; b d f; 0 0 1], and setValues
        // takes it row by row, so e and f become the translation.
        return Matrix().apply { setValues(floatArrayOf(a, c, e, b, d, f, 0f, 0f, 1f)) }
    }

    /**
     * Clears the pixels, the path, the clip, the transform and the paint state.
     */
    override fun reset() {
        val canvas = drawCanvas
        // Drops every clip and transform made since the base save, then takes a new base save for
        // the next reset.
        canvas.restoreToCount(baseSaveCount)
        baseSaveCount = canvas.save()
        savedStates.clear()
        state = DrawingState()
        path.reset()
        // eraseColor writes every pixel and ignores clip and transform.
        surface().bitmap.eraseColor(Color.TRANSPARENT)
    }

    override fun flush() {
        surface().flush()
    }

    // ---- images and pixels ----

    override fun drawImage(
        image: CanvasImage,
        sx: Int, sy: Int, sWidth: Int, sHeight: Int,
        dx: Int, dy: Int, dWidth: Int, dHeight: Int
    ) {
        // An image without a bitmap draws nothing.
        val bitmap = image.bitmap ?: return
        // Only globalAlpha is applied to images; shadow and style are not.
        imagePaint.alpha = (255 * state.globalAlpha).roundToInt().coerceIn(0, 255)
        drawCanvas.drawBitmap(
            bitmap,
            Rect(sx, sy, sx + sWidth, sy + sHeight),
            RectF(dx.toFloat(), dy.toFloat(), (dx + dWidth).toFloat(), (dy + dHeight).toFloat()),
            imagePaint
        )
    }

    /**
     * Writes the dirty region of the image's pixels unblended, ignoring the transform, with the
     * image's origin at (dx, dy).
     */
    override fun putImageData(
        imageData: ImageBitmap,
        dx: Int, dy: Int,
        dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int
    ) {
        val surface = surface()
        val source = Rect(dirtyX, dirtyY, dirtyX + dirtyWidth, dirtyY + dirtyHeight)
        // intersect trims the dirty region to the image bounds and returns false when nothing is
        // left, such as a region lying wholly outside the image.
        if (!source.intersect(0, 0, imageData.width, imageData.height)) {
            return
        }
        // Logical positions are rounded to whole device pixels; with density 2.5, dx 3 gives left
        // 8 (from 7.5).
        val left = (dx * surface.densityX).roundToInt()
        val top = (dy * surface.densityY).roundToInt()
        val target = Rect(source).apply { offset(left, top) }
        // A fresh Canvas over the bitmap has no transform or clip, and SRC replaces pixels, alpha
        // included, instead of blending.
        Canvas(surface.bitmap).drawBitmap(
            imageData.bitmap,
            source,
            target,
            Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
        )
    }

    /**
     * Copies the pixels under the logical region (sx, sy, width, height) into a new bitmap of
     * whole device pixels; parts outside the canvas are transparent.
     */
    override fun createImageData(sx: Int, sy: Int, width: Int, height: Int): ImageBitmap {
        val surface = surface()
        // Rounds the same way as putImageData, so with density 2.5, sx 3 reads from pixel 8, where
        // putImageData at dx 3 writes.
        val left = (sx * surface.densityX).roundToInt()
        val top = (sy * surface.densityY).roundToInt()
        val pixelWidth = (width * surface.densityX).roundToInt()
        val pixelHeight = (height * surface.densityY).roundToInt()
        val out = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888)
        // Source and target rectangles are the same size and the paint is null, so pixels are
        // copied one to one.
        Canvas(out).drawBitmap(
            surface.bitmap,
            Rect(left, top, left + pixelWidth, top + pixelHeight),
            Rect(0, 0, pixelWidth, pixelHeight),
            null
        )
        return ImageBitmap(out)
    }
}
