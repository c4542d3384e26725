/*
 * Turns an arc call's JSON arguments into a path draw step. The first lambda reads the centre, the
 * radius, the start and end angles in radians and a counterclockwise flag, then turns them into a
 * start angle and a signed sweep in degrees. The second lambda appends that arc to the shared path
 * when the step is drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

/**
 * Called with the method name, which goes unused, and the argument array; optDouble reads missing
 * or non-numeric entries as NaN.
 */
internal class ArcPathStep(val outer: PathFactoryMapLambda) :
    Lambda<DrawStep>(2), Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep =
        outer.context.thePath(parameters = {
            val x = data.optDouble(0).toFloat()
            val y = data.optDouble(1).toFloat()
            val radius = data.optDouble(2).toFloat()
            val startAngle = data.optDouble(3) % 360
            val endAngle = data.optDouble(4) % 360
            val counterclockwise = data.optBoolean(5)

            val startDegrees = Math.toDegrees(startAngle).toFloat()
            val sweepDegrees =
                Math.toDegrees(endAngle).toFloat() - startDegrees

            val trueSweepDegrees = when {
                sweepDegrees == 0f -> 0f
                sweepDegrees % 360f == 0f -> {
                    //两个整圆或超过一个整圆
                    if (counterclockwise) -360f else 360f
                }
                else -> {
                    // For example, start 0 and end π give a sweep of 180, which counterclockwise
                    // becomes -180, while a clockwise sweep of -90 becomes 270.
                    if (counterclockwise) {
                        //逆时针时取负的扫过角度
                        (sweepDegrees % 360f).let { if (it > 0f) it - 360f else it }
                    } else {
                        (sweepDegrees % 360f).let { if (it < 0f) it + 360f else it }
                    }
                }
            }

            Canvas2DContext.Arc(x, y, radius, startDegrees, trueSweepDegrees)
        }, pathAction = { _, _, path, params ->
            if (Math.abs(params.sweepDegrees) % 360 == 0f) {
                //画两个半圆来实现画一整圆
                val halfSweep = params.sweepDegrees / 2
                // A sweep that is a multiple of 360 is drawn as two equal halves so that a full
                // circle appears; passing false for forceMoveTo joins the arc to the current point
                // with a line.
                path.arcTo(params.rect, params.startDegrees, halfSweep, false)
                path.arcTo(params.rect, params.startDegrees + halfSweep, halfSweep, false)
            } else {
                path.arcTo(params.rect, params.startDegrees, params.sweepDegrees, false)
            }
        })
}
