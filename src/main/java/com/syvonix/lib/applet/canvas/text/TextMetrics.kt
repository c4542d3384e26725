/*
 * Text measurements with every vertical extent stored as a positive distance from the baseline.
 */
package com.syvonix.lib.applet.canvas.text

import android.graphics.Paint

data class TextMetrics(
    val width: Float,
    val fontBoundingBoxAscent: Float,
    val fontBoundingBoxDescent: Float,
    val actualBoundingBoxAscent: Float,
    val actualBoundingBoxDescent: Float
) {
    /**
     * Android reports top and ascent as negative values above the baseline, hence abs. The font
     * box uses top and bottom, and the actual box uses ascent and descent.
     */
    internal constructor(width: Float, paint: Paint) : this(
        width,
        Math.abs(paint.fontMetrics.top),
        Math.abs(paint.fontMetrics.bottom),
        Math.abs(paint.fontMetrics.ascent),
        Math.abs(paint.fontMetrics.descent)
    )
}
