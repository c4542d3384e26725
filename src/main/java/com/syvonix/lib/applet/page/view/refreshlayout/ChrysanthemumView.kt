package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The spinner of the pull-down header: twelve petals, the brightest one turning while it runs.
 */
class ChrysanthemumView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeCap = Paint.Cap.ROUND
    }

    private var step = 0
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            step = (step + 1) % PETALS
            invalidate()
            postDelayed(this, FRAME_DELAY)
        }
    }

    fun start() {
        if (running) return
        running = true
        post(tick)
    }

    fun stop() {
        running = false
        removeCallbacks(tick)
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        paint.strokeWidth = size / 10f
        for (i in 0 until PETALS) {
            paint.alpha = 255 * ((i + PETALS - step) % PETALS + 1) / PETALS
            canvas.save()
            canvas.rotate(i * 360f / PETALS, cx, cy)
            canvas.drawLine(cx, cy - size / 4f, cx, cy - size / 2f + paint.strokeWidth / 2f, paint)
            canvas.restore()
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val PETALS = 12
        private const val FRAME_DELAY = 80L
    }
}
