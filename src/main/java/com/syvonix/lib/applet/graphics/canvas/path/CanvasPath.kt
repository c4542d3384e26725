package com.syvonix.lib.applet.graphics.canvas.path

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.base.geometry.RoundedCorner

/**
 * The path of a 2D canvas: an android Path that also knows its current point, so it can take the
 * canvas form of arcTo (a corner of the given radius between the current point, (x1, y1) and
 * (x2, y2)).
 */
class CanvasPath : Path() {

    private val lastPoint = PointF()
    private val corner = RoundedCorner()

    /**
     * Canvas arcTo: with no current point it only moves to (x1, y1); a zero radius or points on
     * one line give a straight line to (x1, y1).
     */
    fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        if (isEmpty) {
            moveTo(x1, y1)
            return
        }
        val cross = (x1 - lastPoint.x) * (y2 - y1) - (y1 - lastPoint.y) * (x2 - x1)
        if (radius == 0f || cross == 0f) {
            lineTo(x1, y1)
            return
        }
        corner.computeArc(lastPoint.x, lastPoint.y, x1, y1, x2, y2, radius)
        lineTo(corner.tangentPoint.x, corner.tangentPoint.y)
        arcTo(corner.arcRect, corner.startAngle, corner.sweepAngle, false)
    }

    /**
     * The canvas rect(): a closed rectangle, clockwise from its top left.
     */
    fun addRect(rect: RectF) {
        addRect(rect, Direction.CW)
        lastPoint.set(rect.left, rect.top)
    }

    override fun arcTo(oval: RectF, startAngle: Float, sweepAngle: Float, forceMoveTo: Boolean) {
        super.arcTo(oval, startAngle, sweepAngle, forceMoveTo)
        val end = Math.toRadians((startAngle + sweepAngle).toDouble())
        lastPoint.set(
            oval.centerX() + oval.width() / 2 * Math.cos(end).toFloat(),
            oval.centerY() + oval.height() / 2 * Math.sin(end).toFloat()
        )
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    override fun reset() {
        super.reset()
        lastPoint.set(0f, 0f)
    }
}
