/*
 * Loads an image from a network URL or from a local path resolved through the host app, then draws
 * a chosen source region of it into a destination rectangle. The constructor fixes the source from
 * the first JSON argument. execute reads the remaining arguments into source and destination
 * bounds and starts the load. On success it stores the bitmap, computes srcRect and dstRectF, and
 * posts the result to the main thread. onDraw passes the stored bitmap and both rectangles to the
 * subclass's onDrawImage, so nothing is drawn until a load has succeeded, and onRecycle frees the
 * bitmap.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.MainHandler

import org.json.JSONArray

abstract class ImageDrawAction(context: Context, val data: JSONArray) : AsyncDrawAction<Bitmap>() {

    companion object {
        private const val TAG = "ImageDrawAction"
    }

    /**
     * Source origin and size in bitmap pixels; a size of zero or less means reaching the bitmap's
     * right or bottom edge.
     */
    private var sx: Float = 0f
    private var sy: Float = 0f
    private var sWidth: Float = -1f
    private var sHeight: Float = -1f
    /**
     * Destination origin and size on the canvas; a size of zero or less means the bitmap's own
     * width or height.
     */
    private var dx: Float = 0f
    private var dy: Float = 0f
    private var dWidth: Float = -1f
    private var dHeight: Float = -1f

    private val source: String
    private val srcRect = Rect()
    private val dstRectF = RectF()
    /**
     * Set only when a load succeeds; onDraw draws nothing while it is null.
     */
    private var result: Bitmap? = null

    init {
        var source = data.optString(0).orEmpty()
        // Anything that is not an http or https URL is treated as a path and resolved to an
        // absolute local file, which requires context to be a FinAppHomeActivity.
        if (!URLUtil.isNetworkUrl(source)) {
            source = (context as FinAppHomeActivity).getHost().appConfig.getLocalFileAbsolutePath(context, source)
        }
        this.source = source
    }

    override fun execute(context: Context, onResult: (result: Bitmap) -> Unit) {
        // Argument count selects the form: (image, dx, dy), (image, dx, dy, dWidth, dHeight)
        // or (image, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight)
        when (data.length()) {
            // With three arguments only the origin is set and both sizes stay -1, so the bitmap is
            // drawn at its natural size. Any length other than 3, 5 or 9 leaves every field at its
            // default, which draws the whole bitmap at 0,0.
            3 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
            }
            // The destination is sized to dWidth by dHeight; a missing size falls back to -1,
            // meaning natural size.
            5 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
                dWidth = data.optDouble(3, -1.0).orDefault(-1.0).toFloat()
                dHeight = data.optDouble(4, -1.0).orDefault(-1.0).toFloat()

                FLog.d(TAG,
                        "onCreate(${data.length()} dx=$dx, dy=$dy, dWidth=$dWidth, dHeight=$dHeight)")
            }
            // Full form: the source rectangle picks a region of the bitmap, and that region is
            // stretched into the destination rectangle.
            9 -> {
                sx = data.optDouble(1, 0.0).orDefault(0.0).toFloat()
                sy = data.optDouble(2, 0.0).orDefault(0.0).toFloat()
                sWidth = data.optDouble(3, -1.0).orDefault(-1.0).toFloat()
                sHeight = data.optDouble(4, -1.0).orDefault(-1.0).toFloat()
                dx = data.optDouble(5).toFloat()
                dy = data.optDouble(6).toFloat()
                dWidth = data.optDouble(7, -1.0).orDefault(-1.0).toFloat()
                dHeight = data.optDouble(8, -1.0).orDefault(-1.0).toFloat()
            }
        }

        ImageLoader.get(context).load(source, object : BitmapCallback{
            override fun onLoadSuccess(image: Bitmap) {
                // Stored before the rectangles are computed and before onResult is posted, so
                // onDraw can use it once the main thread is notified.
                result = image

                val x = sx.toInt()
                val y = sy.toInt()
                // Example: a 200x100 bitmap with sx=50 and sWidth=-1 gives w=150, so srcRect spans
                // x from 50 to 200.
                val w = if (sWidth <= 0) image.width - x else sWidth.toInt()
                val h = if (sHeight <= 0) image.height - y else sHeight.toInt()
                srcRect.set(x, y, x + w, y + h)

                val cx = dx
                val cy = dy
                // Example: dx=10 with dWidth=-1 on a 200-pixel-wide bitmap gives cw=200, so
                // dstRectF spans x from 10 to 210.
                val cw = if (dWidth <= 0) image.width.toFloat() else dWidth
                val ch = if (dHeight <= 0) image.height.toFloat() else dHeight
                dstRectF.set(cx, cy, cx + cw, cy + ch)

                FLog.d(TAG,
                        "ImageDrawStep.execute srcRect=${srcRect} dstRectF=${dstRectF}")

                // onResult runs on the main thread through MainHandler, regardless of which thread
                // the loader called back on.
                MainHandler.get().post {
                    onResult(image)
                }
            }

            override fun onLoadFailure() {
            }
        })
    }

    override fun onCreate(paint: MyPaint) {
    }

    override fun onPrepare(paint: MyPaint) {
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        val result = this.result
        if (result != null) {
            // A recycled bitmap cannot be drawn, so it is skipped instead of being passed to the
            // subclass.
            if (!result.isRecycled) {
                onDrawImage(canvas, result, srcRect, dstRectF, paint)
            }
        }
    }

    override fun onRecycle() {
        val result = this.result
        if (result != null) {
            if (!result.isRecycled) {
                result.recycle()
            }
            // Cleared even if the bitmap was already recycled, so later draws no longer reach
            // onDrawImage.
            this.result = null
        }
    }

    /**
     * The subclass draws result from srcRect into dstRectF, both of which are filled when the load
     * succeeds.
     */
    abstract fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint)
}
