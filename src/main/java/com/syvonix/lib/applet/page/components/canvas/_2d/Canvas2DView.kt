package com.syvonix.lib.applet.page.components.canvas._2d

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import org.json.JSONObject

/**
 * The native view of a page 2D canvas. Its context's steps are drawn into a bitmap the size of
 * the view, which the view shows; the canvas id is the view's tag.
 */
@SuppressLint("ViewConstructor")
class Canvas2DView(activity: FinAppHomeActivity) : View(activity), ICanvas {

    override val canvasContext: Canvas2DContext = Canvas2DContext(this)

    private var drawingBitmap: Bitmap? = null
    private val drawingCanvas = Canvas()

    override val canvasId: String
        get() = tag?.toString().orEmpty()

    /** The size in logical units: pixels over the context's scale, which setSize may change. */
    override val widthDp: Float
        get() = width / canvasContext.xScale

    override val heightDp: Float
        get() = height / canvasContext.yScale

    /**
     * A copy of what the canvas shows; null before the view has a size.
     */
    override val bitmap: Bitmap?
        get() = drawingBitmap?.let { Bitmap.createBitmap(it) }

    override fun getContext(type: String, options: JSONObject?): ICanvasContext = canvasContext

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        drawingBitmap?.recycle()
        drawingBitmap = if (w > 0 && h > 0) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) else null
        renderer()
    }

    /**
     * Draws the context's steps into the bitmap and shows it.
     */
    override fun renderer() {
        val bitmap = drawingBitmap ?: return
        drawingCanvas.setBitmap(bitmap)
        drawingCanvas.clear()
        canvasContext.onDraw(drawingCanvas)
        drawingCanvas.setBitmap(null)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawingBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
