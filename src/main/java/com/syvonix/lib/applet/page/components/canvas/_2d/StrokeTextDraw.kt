/*
 * Draws a Text outline with the stroke paint, converting y with getTextBaselineYOf and using x
 * unchanged.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

internal object StrokeTextDraw : (Canvas, MyPaint, Canvas2DContext.Text) -> Unit {
    override fun invoke(canvas: Canvas, paint: MyPaint, t: Canvas2DContext.Text) {
        canvas.drawText(t.text, t.x, paint.getTextBaselineYOf(t.y), paint.toStrokePaint())
    }
}
