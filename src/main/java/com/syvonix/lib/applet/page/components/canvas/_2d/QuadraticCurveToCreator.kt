/*
 * Reads a control point and an end point from the JSON arguments into a QuadraticCurveTo, in the
 * order cpx, cpy, x, y; optDouble reads missing or non-numeric entries as NaN.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import kotlin.jvm.internal.Lambda
import org.json.JSONArray

internal class QuadraticCurveToCreator(val data: JSONArray) :
    Lambda<Canvas2DContext.QuadraticCurveTo>(0), Function0<Canvas2DContext.QuadraticCurveTo> {
    override fun invoke(): Canvas2DContext.QuadraticCurveTo {
        val cpx = data.optDouble(0).toFloat()
        val cpy = data.optDouble(1).toFloat()
        val x = data.optDouble(2).toFloat()
        val y = data.optDouble(3).toFloat()
        return Canvas2DContext.QuadraticCurveTo(cpx, cpy, x, y)
    }

}
