/*
 * Builds a clamped Android linear shader from (x0, y0) to (x1, y1) using the stops collected by
 * Gradient.
 */
package com.syvonix.lib.applet.canvas.gradient

import android.graphics.LinearGradient
import android.graphics.Shader

class LinearGradientSpec(
    val x0: Float,
    val y0: Float,
    val x1: Float,
    val y1: Float
) : Gradient() {

    override fun createShader(): Shader {
        return LinearGradient(x0, y0, x1, y1, getColors(), getPositions(), Shader.TileMode.CLAMP)
    }
}
