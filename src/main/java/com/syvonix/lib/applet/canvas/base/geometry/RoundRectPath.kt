/*
 * Extends Path so it remembers its last end point, which lets addRoundedCorner round a corner from
 * that point through a control point toward an end point. The moveTo, lineTo, quadTo and cubicTo
 * overrides each record their end point. addRectCycled alternates between CW and CCW rectangles,
 * and close or reset restarts that alternation at CW.
 */
package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.Path
import android.graphics.PointF

/**
 * 可添加圆角拐角的 Path，addRectCycled 依次交替使用顺时针和逆时针方向；
 */
internal class RoundRectPath : Path() {
    companion object {
        private val DIRECTIONS = arrayOf(Direction.CW, Direction.CCW)
    }

    private var directionIndex = 0

    private val lastPoint = PointF()
    private val arcHelper = RoundedCorner()

    // RoundedCorner 里有内置切线和弧的计算，通过 tangentPoint，arcRect，startAngle & sweepAngle 来
    // 分别调用 lineTo 和 arcTo 来实现圆角
    fun addRoundedCorner(
        controlX: Float,
        controlY: Float,
        endX: Float,
        endY: Float,
        radius: Float,
    ) {
        // All-zero arguments only draw a line to the origin and skip the arc math.
        if (controlX == 0f && controlY == 0f && endX == 0f && endY == 0f && radius == 0f) {
            lineTo(0f, 0f)
            return
        }
        arcHelper.computeArc(
            lastPoint.x, lastPoint.y,
            controlX, controlY,
            endX, endY,
            radius
        )
        this.lineTo(
            arcHelper.tangentPoint.x,
            arcHelper.tangentPoint.y
        )
        // With forceMoveTo set to false, the arc joins the line just drawn. The path then ends at
        // the second tangent point on the leg toward end, not at end itself.
        this.arcTo(
            arcHelper.arcRect,
            arcHelper.startAngle,
            arcHelper.sweepAngle,
            false
        )
    }

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    /**
     * rectA and rectB are left and top, so (10, 20, 30, 40) adds the rectangle from 10,20 to
     * 40,60. Under the default winding fill, the overlap between a CW and a CCW rectangle has
     * winding zero and stays unfilled.
     */
    fun addRectCycled(rectA: Float, rectB: Float, width: Float, height: Float) {
        addRect(rectA, rectB, rectA + width, rectB + height, DIRECTIONS[directionIndex])
        directionIndex = (directionIndex + 1) % DIRECTIONS.size
    }
}
