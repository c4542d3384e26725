package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Decodes GIF bytes and plays them: while animating, the frame for the time elapsed since the
 * start (looping over the GIF's duration) is drawn into a bitmap and handed to the frame
 * listener about every FRAME_DELAY_MS on the main thread. Without animation, setting bytes
 * delivers the first frame once.
 */
@Suppress("DEPRECATION")
class GifAdapter {

    fun interface FrameListener {
        fun onFrameAvailable(bitmap: Bitmap)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var frameListener: FrameListener? = null
    private var movie: Movie? = null
    private var animating = false
    private var startTime = 0L

    private val frameTask = object : Runnable {
        override fun run() {
            if (!animating) return
            drawFrame(SystemClock.uptimeMillis() - startTime)
            handler.postDelayed(this, FRAME_DELAY_MS)
        }
    }

    fun setFrameListener(listener: FrameListener?) {
        frameListener = listener
    }

    fun setBytes(bytes: ByteArray) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.size)
        if (animating) {
            startTime = SystemClock.uptimeMillis()
        } else {
            drawFrame(0)
        }
    }

    fun startAnimation() {
        if (animating || movie == null) return
        animating = true
        startTime = SystemClock.uptimeMillis()
        handler.post(frameTask)
    }

    fun stopAnimation() {
        animating = false
        handler.removeCallbacks(frameTask)
    }

    fun getGifWidth(): Int = movie?.width() ?: 0

    fun getGifHeight(): Int = movie?.height() ?: 0

    fun clear() {
        stopAnimation()
        movie = null
    }

    private fun drawFrame(elapsed: Long) {
        val gif = movie ?: return
        val width = gif.width()
        val height = gif.height()
        if (width <= 0 || height <= 0) return
        val duration = gif.duration()
        gif.setTime(if (duration > 0) (elapsed % duration).toInt() else 0)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        gif.draw(Canvas(bitmap), 0f, 0f)
        frameListener?.onFrameAvailable(bitmap)
    }

    companion object {
        private const val FRAME_DELAY_MS = 20L
    }
}
