/*
 * Measures the width of a fixed text string with a Canvas2 context; invoke delegates to
 * measureTextWidth.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.canvas.base.Canvas2

class MeasureTextAction(
    private val text: String
) : Function1<Canvas2, Float> {

    override fun invoke(canvas: Canvas2): Float {
        return measureTextWidth(canvas)
    }

    fun measureTextWidth(canvas: Canvas2): Float {
        return canvas.canvasContext.measureText(text).width
    }
}
