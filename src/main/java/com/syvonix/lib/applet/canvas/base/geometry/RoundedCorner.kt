/*
 * Computes how to round the corner at a control point, between the leg from a start point and the
 * leg to an end point, using a circle of a given radius. computeArc writes its results into
 * tangentPoint, arcRect, startAngle and sweepAngle, which RoundRectPath passes to lineTo and
 * arcTo. Every scratch point and vector is reused, so each call overwrites the previous results.
 */
package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

internal class RoundedCorner {
    private val startPoint = PointF()
    private val controlPoint = PointF()
    private val endPoint = PointF()
    private val vectorToStart = VectorF2D()
    private val vectorToEnd = VectorF2D()
    private val arcCenter = PointF()
    private val bisector = VectorF2D()

    private val normalToStart = VectorF2D()
    private val normalToEnd = VectorF2D()

    val arcRect = RectF()

    val tangentPoint = PointF()
    private val tangentPointEnd = PointF()

    private val xAxis = VectorF2D(1f, 0f)

    var startAngle = 0f
        private set
    var sweepAngle = 0f
        private set

    fun computeArc(
        startX: Float,
        startY: Float,
        controlX: Float,
        controlY: Float,
        endX: Float,
        endY: Float,
        radius: Float
    ) {
        startPoint.set(startX, startY)
        controlPoint.set(controlX, controlY)
        endPoint.set(endX, endY)
        vectorToStart.setFromPoints(controlPoint, startPoint)
        vectorToEnd.setFromPoints(controlPoint, endPoint)
        // The corner angle θ lies between the two legs. For a right angle with radius 10, the
        // centre sits 10/sin45° ≈ 14.14 from the control point and each tangent point lies
        // 10/tan45° = 10 along its leg.
        val angleRadians = vectorToStart.angleRadiansTo(vectorToEnd)
        //控制点到圆心的距离
        val disCenterToTangentPoint = radius / sin(angleRadians / 2)
        // The sum of the two unit leg vectors points along the bisector, toward the inside of the
        // corner.
        vectorToStart.addTo(vectorToEnd, bisector)
        arcCenter.set(
            controlPoint.x + bisector.normalized.x * disCenterToTangentPoint,
            controlPoint.y + bisector.normalized.y * disCenterToTangentPoint
        )
        arcRect.set(
            arcCenter.x - radius,
            arcCenter.y - radius,
            arcCenter.x + radius,
            arcCenter.y + radius
        )
        //控制点到切点的距离
        val disControlToTangentPoint = radius / tan(angleRadians / 2)
        tangentPoint.set(
            controlPoint.x + vectorToStart.normalized.x * disControlToTangentPoint,
            controlPoint.y + vectorToStart.normalized.y * disControlToTangentPoint
        )
        tangentPointEnd.set(
            controlPoint.x + vectorToEnd.normalized.x * disControlToTangentPoint,
            controlPoint.y + vectorToEnd.normalized.y * disControlToTangentPoint
        )
        normalToStart.setFromPoints(arcCenter, tangentPoint)
        normalToEnd.setFromPoints(arcCenter, tangentPointEnd)
        val cross = normalToStart.cross(normalToEnd)
        // The sign comes from the z of the cross product. With start (0,0), control (100,0), end
        // (100,100) and radius 10, the centre is (90,10) and the normals are (0,-10) and (10,0).
        // The cross z is 100, so the sweep is +90 and the start is -90, an arc from (90,0)
        // clockwise to (100,10).
        sweepAngle = cross[2] / abs(cross[2]) * normalToStart.angleDegreesTo(normalToEnd)
        // Path.arcTo angles grow clockwise in screen coordinates where y points down, so a normal
        // pointing up (negative y) has a negative angle.
        val startDegrees = normalToStart.angleDegreesTo(xAxis)
        startAngle = if (normalToStart.y < 0f) -startDegrees else startDegrees
    }

}
