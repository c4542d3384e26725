/*
 * Builds a clamped Android radial shader centred at (x1, y1) with radius r1, coloured by the stops
 * collected by Gradient.
 */
package com.syvonix.lib.applet.canvas.gradient

import android.graphics.RadialGradient
import android.graphics.Shader

class RadialGradientSpec(
    val x0: Float,
    val y0: Float,
    val r0: Float,
    val x1: Float,
    val y1: Float,
    val r1: Float
) : Gradient() {

    override fun createShader(): Shader {
        return RadialGradient(x1, y1, r1, getColors(), getPositions(), Shader.TileMode.CLAMP)
    }
}
