/*
 * Clears a rectangle of the canvas to transparent. The region comes from a JSON array of x, y,
 * width and height.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import org.json.JSONArray

/**
 *
 * @Description: 描述清空画布特定区域绘图行为
 */
class ClearRectAction internal constructor(private val data: JSONArray) : Canvas2DContext.CreateExtraAction<RectF>() {

    override fun onCreateExtra(): RectF {
        val left = data.optDouble(0).toFloat()
        val top = data.optDouble(1).toFloat()
        // Width and height are added to the origin, so [10, 20, 30, 40] gives RectF(10, 20, 40,
        // 60).
        val right = left + data.optDouble(2).toFloat()
        val bottom = top + data.optDouble(3).toFloat()
        return RectF(left, top, right, bottom)
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint, t: RectF) {
        canvas.save()
        // Clipping first limits CLEAR mode to this rectangle, and restore then drops the clip so
        // later drawing is not clipped.
        canvas.clipRect(t)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }
}
