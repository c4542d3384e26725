/*
 * Declares the drawing-state setters a canvas implementation supplies, together with the small
 * value types they carry: a typeface with its size, a dash pattern and a transform.
 */
package com.syvonix.lib.applet.canvas.text

import android.graphics.Typeface

interface CanvasBase {

    data class Font(
        val typeface: Typeface,
        val textSize: Float
    ) {
        /**
         * Returns a copy with the same typeface and the new size.
         */
        fun withSize(textSize: Float): Font {
            return Font(typeface, textSize)
        }
    }

    data class LineDash(val intervals: FloatArray, val phase: Float) {

        /**
         * Compares the interval arrays by content, because a data class would otherwise compare
         * the FloatArray by reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as LineDash

            if (!intervals.contentEquals(other.intervals)) return false
            return phase == other.phase
        }

        override fun hashCode(): Int {
            // Uses the same content hash, so equal dashes hash alike.
            return intervals.contentHashCode() * 31 + phase.hashCode()
        }
    }

    /**
     * A transform state: the six values of setTransform.
     */
    data class State(
        val m11: Float,
        val m12: Float,
        val m21: Float,
        val m22: Float,
        val dx: Float,
        val dy: Float
    ) {
        /**
         * Scales the four matrix entries but keeps dx and dy, so the translation is unchanged:
         * State(1, 0, 0, 1, 5, 5).scale(2f) gives State(2, 0, 0, 2, 5, 5).
         */
        fun scale(factor: Float): State {
            return State(m11 * factor, m12 * factor, m21 * factor, m22 * factor, dx, dy)
        }
    }

    fun setFillStyle(fillStyle: PaintStyle)

    fun setStrokeStyle(strokeStyle: PaintStyle)

    fun setShadowBlur(shadowBlur: Float)

    fun setShadowColor(shadowColor: String)

    fun setShadowOffsetX(shadowOffsetX: Float)

    fun setShadowOffsetY(shadowOffsetY: Float)

    fun setGlobalAlpha(globalAlpha: Float)

    fun setFontStyle(fontStyle: String)

    fun setFontVariant(fontVariant: String)

    var font: Font

    fun setLineWidth(lineWidth: Float)

    fun setAlpha(alpha: Int)

    fun setTextAlign(align: String)

    fun setTextBaseline(baseline: String)

    fun setMiterLimit(limit: Float)

    fun setLineDash(lineDash: LineDash)
}
