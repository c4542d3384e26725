/*
 * Turns JSON geometry and color-stop arrays into an Android linear or radial gradient shader and
 * sets it as a paint's fill or stroke. The shader is built lazily on the first setFillStyle or
 * setStrokeStyle call and then cached for the life of the object, so fill and stroke share one
 * instance. An unknown type fails only at that first call, not at construction.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.modules.ext.getColorChannel
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

class GradientStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val positionJA: JSONArray,
    private val stopJA: JSONArray
) : Style(canvasContext, type) {
    /**
     * Stays uninitialized until createGradientIfNot succeeds and is never reassigned after that.
     */
    private lateinit var gradient: Shader

    private fun createGradientIfNot(context: Context) {
        if (this::gradient.isInitialized) {
            return
        }
        val gradient = when (type) {
            "linear" -> {
                // Each stop is [offset, [r, g, b, a]]; offsets and colors fill parallel arrays of
                // equal length, which the Android gradient constructors require.
                val count = stopJA.length()
                val positions = FloatArray(count)
                val colors = IntArray(count)
                for (i in 0 until count) {
                    stopJA.getJSONArray(i).let { ja ->
                        positions[i] = ja.getDouble(0).toFloat()
                        val colorJA = ja.getJSONArray(1)
                        colors[i] = Color.argb(
                            colorJA.getColorChannel(3),
                            colorJA.getColorChannel(0),
                            colorJA.getColorChannel(1),
                            colorJA.getColorChannel(2)
                        )
                    }
                }
                // positionJA holds x0, y0, x1, y1 of the gradient line; CLAMP extends the first
                // and last stop colors beyond the line's ends.
                LinearGradient(
                    positionJA.getDouble(0).toFloat(), positionJA.getDouble(1).toFloat(),
                    positionJA.getDouble(2).toFloat(), positionJA.getDouble(3).toFloat(),
                    colors, positions, Shader.TileMode.CLAMP
                )
            }
            "radial" -> {
                val count = stopJA.length()
                val positions = FloatArray(count)
                val colors = IntArray(count)
                for (i in 0 until count) {
                    stopJA.getJSONArray(i).let { ja ->
                        positions[i] = ja.getDouble(0).toFloat()
                        val colorJA = ja.getJSONArray(1)
                        colors[i] = Color.argb(
                            colorJA.getColorChannel(3),
                            colorJA.getColorChannel(0),
                            colorJA.getColorChannel(1),
                            colorJA.getColorChannel(2)
                        )
                    }
                }
                with(positionJA) {
                    length()
                    // positionJA holds center x, center y and radius; any further entries are
                    // ignored.
                    RadialGradient(
                        getDouble(0).toFloat(), getDouble(1).toFloat(),
                        getDouble(2).toFloat(),
                        colors, positions, Shader.TileMode.CLAMP
                    )
                }
            }
            else -> {
                // Thrown from the first set*Style call, so gradient stays uninitialized and each
                // later call parses again and throws again.
                throw IllegalArgumentException(
                    "Create GradientStyle($type, $positionJA, $stopJA) error, " +
                            "unknown type($type)."
                )
            }
        }

        this.gradient = gradient
    }

    /**
     * Builds the shader if needed before handing it to the paint, since reading the lateinit field
     * first would throw.
     */
    override fun setFillStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setFillStyle(gradient)
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setStrokeStyle(gradient)
    }

    override fun recycle() {
    }
}
