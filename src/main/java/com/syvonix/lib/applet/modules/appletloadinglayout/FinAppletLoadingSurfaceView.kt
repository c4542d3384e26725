/*
 * Draws a looping loading indicator on a transparent surface: a thin gray circle with a blue,
 * white-ringed dot that travels around it. Surface callbacks and visibility changes start and stop
 * it. startAnimation runs a background loop that turns elapsed time into a 0..1 progress, passes
 * it through the interpolator and calls drawProgress each pass. The volatile mRunning flag is
 * shared between that loop and the main thread. stopAnimation posts its shutdown to the main
 * thread, so a quick restart can cancel it.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.ext.isNotTrue
import com.syvonix.lib.applet.modules.ext.runAsync

class FinAppletLoadingSurfaceView @JvmOverloads constructor(context: Context,
                                                            attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    /**
     * The transparent format, together with setZOrderOnTop in init, lets cleared pixels show what
     * lies behind while the indicator draws above the window.
     */
    private var surfaceHolder: SurfaceHolder? = holder.apply {
        setFormat(PixelFormat.TRANSPARENT)
        addCallback(this@FinAppletLoadingSurfaceView)
    }

    private val path = Path()
    private val pathMeasure = PathMeasure()
    /**
     * Reused buffer that getPosTan fills with the dot's x and y, so no array is allocated per
     * frame.
     */
    private val position = FloatArray(2)
    /**
     * Zero means the path is not built yet, and drawProgress uses that to build the circle once.
     */
    private var pathLength = 0f
    private var progress = 0f

    private val borderPaint: Paint
    private val dotPaint: Paint
    private val ringPaint: Paint

    private var borderWidth = dipToPx(0.5f)

    private var dotWidth = dipToPx(12f)
    /**
     * Half of dotWidth: a 12dp width gives a 6dp radius, used both to inset the path
     * and to size the dot.
     */
    private var dotRadius = dotWidth / 2f
    private val strokeWidth = dipToPx(1.5f)

    private var animationDuration = 1500L

    private var animationInterpolator: Interpolator = LinearInterpolator()

    init {
        setZOrderOnTop(true)
        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.color_dedede)
        }
        dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.color_4285f4)
        }
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = this@FinAppletLoadingSurfaceView.strokeWidth.toFloat()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only GONE stops the loop; INVISIBLE leaves it drawing.
        if (visibility == View.GONE) {
            stopAnimation()
        }
    }

    fun setAnimationDuration(duration: Long) {
        animationDuration = duration
    }

    fun setAnimationInterpolator(interpolator: Interpolator) {
        animationInterpolator = interpolator
    }

    fun setBorderWidth(width: Int) {
        borderWidth = width
    }

    fun setDotWidth(width: Int) {
        dotWidth = width
        dotRadius = width / 2f
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A surface created while the view is not shown does not start the loop.
        if (!isShown) return

        startAnimation()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopAnimation()
    }

    private fun drawProgress() {
        // An invalid surface also ends the background loop by clearing mRunning.
        if (surfaceHolder?.surface?.isValid.isNotTrue()) {
            mRunning = false
            return
        }
        val canvas = try {
            surfaceHolder?.lockCanvas() ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // For example, a width of 100px and a dotRadius of 18px give an arc box from 18 to 82, so
        // the dot stays inside the view. Both box sides use width, so the circle follows the width
        // alone. Starting at -45 degrees puts progress 0 at the upper right.
        if (pathLength == 0f) {
            val width = width
            if (width == 0) {
                // The locked canvas is posted back, or the next frame could not lock it.
                try {
                    surfaceHolder?.unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            val startX = dotRadius
            val startY = dotRadius
            val endX = width - dotRadius
            val endY = width - dotRadius
            path.addArc(RectF(startX, startY, endX, endY), -45f, 360f)
            pathMeasure.setPath(path, false)
            pathLength = pathMeasure.length
            borderPaint.strokeWidth = borderWidth.toFloat()
        }
        // CLEAR wipes the previous frame to full transparency before the redraw.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawPath(path, borderPaint)
        // With a duration of 1500 and 750 ms elapsed under the linear interpolator, progress 0.5
        // places the dot half the path length on, at the lower left.
        pathMeasure.getPosTan(pathLength * progress, position, null)
        val x = position[0]
        val y = position[1]
        // The fill radius is dotRadius - strokeWidth and the ring is centred at dotRadius -
        // strokeWidth/2, so the ring spans from the fill's edge out to dotRadius; with 6dp and
        // 1.5dp, the fill reaches 4.5dp and the ring covers 4.5dp to 6dp.
        canvas.drawCircle(x, y, dotRadius - strokeWidth, dotPaint)
        canvas.drawCircle(x, y, dotRadius - strokeWidth / 2f, ringPaint)
        try {
            surfaceHolder?.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Written by the main thread and read by the worker loop.
     */
    @Volatile
    private var mRunning = false
    /**
     * Counts started loops; a loop ends once a newer one has started.
     */
    @Volatile
    private var loopGeneration = 0
    /**
     * Holds a posted stop that has not run yet; startAnimation cancels it, and stopAnimation
     * checks it so the stop is not posted twice.
     */
    private var pendingRunnable: Runnable? = null

    private fun startAnimation() {
        val pendingRunnable = pendingRunnable
        // Cancelling a pending stop resets mRunning, so the check below starts a fresh loop.
        if (pendingRunnable != null) {
            removeCallbacks(pendingRunnable)
            this.pendingRunnable = null
            mRunning = false
        }
        if (mRunning) return
        mRunning = true
        val generation = ++loopGeneration
        runAsync {
            var start = System.currentTimeMillis()
            while (mRunning && generation == loopGeneration) {
                val duration = System.currentTimeMillis() - start
                progress = duration.toFloat() / animationDuration
                // At or past one full cycle, this frame is drawn at the end point and the clock
                // restarts, so the next frame begins again from 0.
                if (progress >= 1f) {
                    progress = 1f
                    start = System.currentTimeMillis()
                }
                progress = animationInterpolator.getInterpolation(progress)
                drawProgress()
            }
        }
    }

    private fun stopAnimation() {
        // Skips when a stop is already queued or nothing is running.
        if (pendingRunnable != null) return
        if (!mRunning) return
        // Runs on the main thread: clearing the flag ends the worker loop, then the surface is
        // wiped so no dot stays on screen.
        val runnable = Runnable {
            mRunning = false
            clearSurface()
            pendingRunnable = null
        }
        pendingRunnable = runnable
        post(runnable)
    }

    private fun clearSurface() {
        if (surfaceHolder?.surface?.isValid.isNotTrue()) return
        val canvas = try {
            surfaceHolder?.lockCanvas() ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            surfaceHolder?.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
