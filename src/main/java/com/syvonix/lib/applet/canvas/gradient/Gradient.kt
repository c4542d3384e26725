/*
 * Keeps colour stops in the order they are added and lets each subclass turn them into an Android
 * Shader. getColors and getPositions copy the stops into two parallel arrays of equal length for
 * the shader constructors.
 */
package com.syvonix.lib.applet.canvas.gradient

import android.graphics.Shader

import java.util.UUID

abstract class Gradient {

    companion object Default {
        // Placeholder gradient that must be replaced by a concrete one before drawing
        private val EMPTY: Gradient = object : Gradient() {
            override fun createShader(): Shader {
                throw IllegalArgumentException("DO NOT USE THIS, REPLACE THIS WITH OTHER CanvasGradient")
            }
        }
    }

    class ColorStop(val position: Float, val color: Int)

    private val id = UUID.randomUUID().toString()

    private val stops = arrayListOf<ColorStop>()

    /**
     * No sorting or duplicate check is done, so stops reach the shader in call order.
     */
    fun addStop(position: Float, color: Int) {
        stops.add(ColorStop(position, color))
    }

    abstract fun createShader(): Shader

    fun getColors(): IntArray {
        return stops.size.let { size ->
            IntArray(size) { stops[it].color }
        }
    }

    fun getPositions(): FloatArray {
        return stops.size.let { size ->
            FloatArray(size) { stops[it].position }
        }
    }
}
