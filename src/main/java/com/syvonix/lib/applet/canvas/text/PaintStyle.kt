/*
 * Sets where a Paint takes its colour from: one fixed colour, or a shader built from a Gradient.
 */
package com.syvonix.lib.applet.canvas.text

import android.graphics.Paint

import com.syvonix.lib.applet.canvas.gradient.Gradient

interface PaintStyle {

    fun applyTo(paint: Paint)

    class ColorFill(private var color: Int) : PaintStyle {
        override fun applyTo(paint: Paint) {
            // Clears a shader left by a gradient fill, which would otherwise be drawn instead of
            // this colour.
            paint.shader = null
            paint.color = color
        }
    }

    class GradientFill(private var gradient: Gradient) : PaintStyle {
        override fun applyTo(paint: Paint) {
            paint.shader = gradient.createShader()
        }
    }
}
