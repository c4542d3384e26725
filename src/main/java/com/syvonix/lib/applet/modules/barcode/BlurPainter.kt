/*
 * Draws a glowing, lens-shaped highlight whose horizontal span is inset from the box edges by the
 * box height. The caller sets the size and position, then calls draw on each frame. Each draw
 * rebuilds one closed path from two cubic curves meeting at the vertical center. It fills that
 * path twice: first with a wide outer-only blur for the halo, then with a solid blur filled by a
 * horizontal gradient. Size changes rebuild the gradient, while alpha changes affect both paints
 * together.
 */
package com.syvonix.lib.applet.modules.barcode

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

internal class BlurPainter(blurRadius: Float) {

    private val path: Path = Path()

    private val lightColor = Color.argb(0x3f, 0x5d, 0x74, 0xd4)
    private val midColor = Color.argb(0xbd, 0x5d, 0x74, 0xd4)
    private val strongColor = Color.argb(0xff, 0x5d, 0x74, 0xd4)

    /**
     * Solid blur keeps the filled shape opaque and adds soft edges of blurRadius; its colour comes
     * only from the shader set in setSize.
     */
    private val blurPaint: Paint = Paint().apply {
        isAntiAlias = true
        maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID)
    }
    /**
     * Outer blur draws only the halo outside the shape, at twice the radius, so it frames the
     * gradient fill drawn on top.
     */
    private val glowPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = strongColor
        maskFilter = BlurMaskFilter(blurRadius * 2, BlurMaskFilter.Blur.OUTER)
    }

    private var width = 0
    private var height = 0
    private var x = 0
    private var y = 0

    fun setSize(width: Int, height: Int) {
        // The gradient is only rebuilt when the size actually changes, so calling this on every
        // frame costs nothing.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        // The gradient runs from x 0 to width across the middle, light at both ends and strongest
        // at the center; CLAMP repeats the end colour beyond that range.
        blurPaint.shader = LinearGradient(
            0f, height / 2f, width.toFloat(), height / 2f,
            intArrayOf(lightColor, midColor, lightColor),
            floatArrayOf(.0f, .5f, 1f), Shader.TileMode.CLAMP
        )
    }

    fun setX(x: Int) {
        this.x = x
    }

    fun setY(y: Int) {
        this.y = y
    }

    fun setAlpha(alpha: Int) {
        blurPaint.alpha = alpha
        glowPaint.alpha = alpha
    }

    fun draw(canvas: Canvas) {
        path.reset()
        // With x 0, width 300 and height 20, the path runs from (20, 10) to (280, 10), leaving one
        // height of margin on each side.
        val startX = x + height.toFloat()
        val startY = y + height.toFloat() / 2f
        val endX = x + width - height.toFloat()
        val endY = y + height.toFloat() / 2f
        path.moveTo(startX, startY)
        // The upper curve bends toward the top edge and the lower curve toward the bottom edge,
        // with their control point at the horizontal middle.
        path.cubicTo(startX, startY, x + width.toFloat() / 2f, y.toFloat(), endX, endY)
        path.cubicTo(endX, endY, x + width.toFloat() / 2f, y + height.toFloat(), startX, startY)
        // The halo goes first so the gradient fill covers its inner edge.
        canvas.drawPath(path, glowPaint)
        canvas.drawPath(path, blurPaint)
    }

}
