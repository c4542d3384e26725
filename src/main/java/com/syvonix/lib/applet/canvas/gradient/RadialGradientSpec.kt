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
        return RadialGradient(x0, y0, r0, getColors(), getPositions(), Shader.TileMode.CLAMP)
    }
}
