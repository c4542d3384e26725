/*
 * Fills or strokes with an image tiled according to a canvas-style repetition mode. The image
 * loads asynchronously through ImageLoader. The first set*Style call installs a shader over a 1x1
 * placeholder bitmap and starts the request. When the image arrives, the real shader is built on
 * the main thread, applied to that same paint, and the canvas is invalidated. Later calls reuse
 * the cached shader, while calls made during an in-flight request leave the paint unchanged.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.webkit.URLUtil
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.MainHandler

class PatternStyle(
    canvasContext: Canvas2DContext,
    type: String,
    path: String,
    val mode: String
) : Style(canvasContext, type) {
    companion object {
        private const val TAG = "PatternStyle"
    }

    private val realPath: String
    private var placeholderBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var placeholderShader: BitmapShader? = null
    private var bitmap: Bitmap? = null
    private var bitmapShader: BitmapShader? = null
    /**
     * Set while a load is pending so repeated calls start no duplicate request; cleared on success
     * or failure, so a failed load is retried by the next call.
     */
    private var isRequesting = false

    /**
     * A network URL is kept as-is; any other path is resolved to an absolute local file through
     * the host's app config, which requires the canvas context to be a FinAppHomeActivity or the
     * cast throws.
     */
    init {
        realPath = if (URLUtil.isNetworkUrl(path)) path else
            (canvasContext.context as FinAppHomeActivity).getHost().appConfig
                .getLocalFileAbsolutePath(canvasContext.context, path)
    }

    private fun loadResource(onPreload: (Shader) -> Unit, callback: (Shader, Boolean) -> Unit) {
        // Maps mode to per-axis tile modes: repeat tiles both axes, no-repeat clamps both,
        // repeat-x tiles only horizontally and repeat-y only vertically.
        fun createBitmapShader(bitmap: Bitmap): BitmapShader {
            return when (mode) {
                "repeat" -> {
                    BitmapShader(
                        bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
                    )
                }
                "no-repeat" -> {
                    BitmapShader(
                        bitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
                    )
                }
                "repeat-x" -> {
                    BitmapShader(
                        bitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.CLAMP
                    )
                }
                "repeat-y" -> {
                    BitmapShader(
                        bitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.REPEAT
                    )
                }
                else -> {
                    throw IllegalArgumentException("Unknown mode when create PatternStyle")
                }
            }
        }

        // Cached shader: applied at once with invalidate false, since nothing new was loaded.
        bitmapShader?.let { callback(it, false); return }
        if (isRequesting) {
            return
        }
        isRequesting = true
        // A 1x1 placeholder is drawn until the real image has loaded.
        placeholderBitmap?.let { bitmap ->
            placeholderShader = createBitmapShader(bitmap).also { onPreload(it) }
        }
        ImageLoader.get(canvasContext.context).load(realPath, object : BitmapCallback {
            override fun onLoadFailure() {
                isRequesting = false
            }

            override fun onLoadSuccess(bitmap: Bitmap) {
                isRequesting = false
                val resultBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    bitmap.width, bitmap.height, false
                )
                this@PatternStyle.bitmap = resultBitmap
                // Shader creation, the paint update and invalidation are posted to the main
                // handler so they run on its thread rather than inside the loader callback.
                MainHandler.getHandler().post {
                    isRequesting = false
                    createBitmapShader(resultBitmap).also { bitmapShader = it }.let { callback(it, true) }
                    placeholderShader = null
                }
            }
        })
    }

    /**
     * Drops the placeholder and the loaded bitmap reference; bitmapShader is left in place, so
     * later set*Style calls still take the cached path.
     */
    override fun recycle() {
        placeholderShader = null
        placeholderBitmap?.recycle()
        placeholderBitmap = null
        bitmap = null
    }

    override fun setFillStyle(context: Context, paint: MyPaint) {
        loadResource({ paint.setFillStyle(it) }, { shader, invalidate ->
            paint.setFillStyle(shader)
            if (invalidate) {
                canvasContext.invalidate()
            }
        })
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        loadResource({ paint.setStrokeStyle(it) }, { shader, invalidate ->
            paint.setStrokeStyle(shader)
            if (invalidate) {
                canvasContext.invalidate()
            }
        })
    }
}
