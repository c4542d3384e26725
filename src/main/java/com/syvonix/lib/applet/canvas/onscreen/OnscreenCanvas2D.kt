/*
 * Draws a 2D canvas onto a SurfaceView and registers itself with the activity's canvas manager
 * while attached. Drawing goes through androidCanvas, which locks the surface on its first read
 * each frame, clears it to white, scales it by density and saves a layer. flush posts the frame
 * and clears the lock, so the next read locks again. When the surface changes, the callback marks
 * the context's surface available and wraps a pixel resize in a frame. Physical size tracks
 * pixels, while logic size follows density only until a caller sets it in dp.
 */
package com.syvonix.lib.applet.canvas.onscreen

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.canvas.base.Canvas2
import com.syvonix.lib.applet.canvas.context.OnscreenCanvasContext
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.pixels2dp
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

class OnscreenCanvas2D(
    context: Context,
    override val canvasId: String
) : SurfaceView(context), Canvas2 {
    override val screenType: Int = 0
    /**
     * Holds the canvas locked for the current frame; it is null between flush and the next
     * androidCanvas read.
     */
    private var lockedCanvas: Canvas? = null
    val type: String = "2d"
    override val canvasContext: OnscreenCanvasContext = OnscreenCanvasContext(this)
    /**
     * Created on first read from the view's current width and height; later changes go through
     * resize.
     */
    override val physicalSize: MutableSize by lazy {
        MutableSize(width, height)
    }
    override val logicSize: MutableSizeF by lazy {
        MutableSizeF(
            measuredWidth.pixels2dp(androidContext),
            measuredHeight.pixels2dp(androidContext)
        )
    }

    // 为true时，resize(width, height)会按密度同步更新逻辑尺寸
    var ready: Boolean = true
        /**
         * Once resize(Float, Float) clears it, nothing here sets it back to true.
         */
        private set
    private val finCanvasManager: CanvasRegistry by lazy {
        CanvasRegistry.getManager(context.cast<Activity>())
    }

    override val androidContext: Context
        get() = this@OnscreenCanvas2D.context

    init {
        holder.setFormat(PixelFormat.RGBA_8888)

        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // 这里的canvas没有初始化，需要surfaceChanged之后才使用canvas
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Reading androidCanvas locks and prepares the surface before the frame begins.
                val surfaceCanvas = androidCanvas
                canvasContext.surfaceAvailable = true
                canvasContext.beginFrame()
                // Uses the measured size rather than the callback arguments, so the logic size is
                // rederived from density while ready.
                resize(measuredWidth, measuredHeight)
                canvasContext.endFrame()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {

            }
        })


    }

    // Surface的有效性：通过surface.isValid判断
    override val isReady: Boolean
        get() = holder.surface.isValid

    override val androidCanvas: Canvas
        get() {
            if (lockedCanvas == null) {
                // 当surface销毁时，这里会返回一个空的Canvas；surface正常时，这里会返回一个可用的Canvas
                lockedCanvas = holder.lockCanvas()
                lockedCanvas?.drawColor(Color.WHITE)
                // For example, at density 2 a 10 dp line is drawn as 20 px.
                lockedCanvas?.scale(densityX, densityY)

                lockedCanvas?.apply {
                    saveLayer(0f, 0f, width.toFloat(), height.toFloat(), Paint(), Canvas.ALL_SAVE_FLAG)
                }
            }

            // Callers must read this only while the surface is valid; a null lock fails the
            // non-null assertion.
            return lockedCanvas!!
        }

    /*
        Surface的使用
        1. 使用lockCanvas()
        2. 使用unlockCanvasAndPost(surfaceCanvas)
        3. 使用surface.isValid判断surface的有效性
     */
    override fun flush() {
        val surface = holder.surface
        // When the surface is gone, nothing is posted and any locked canvas stays in place.
        if (!surface.isValid) {
            return
        }

        // No locked canvas means nothing was drawn this frame, so there is nothing to post.
        val surfaceCanvas: Canvas = this.lockedCanvas ?: return

        surfaceCanvas.restoreToCount(1)

        holder.unlockCanvasAndPost(surfaceCanvas)
        // Clearing the lock makes the next androidCanvas read lock a fresh frame.
        lockedCanvas = null
    }

    /**
     * At density 2, resize(1080, 720) sets the physical size to 1080x720 and, while ready, the
     * logic size to 540x360.
     */
    fun resize(width: Int, height: Int) {
        val densityXLocal = densityX
        val densityYLocal = densityY
        physicalSize.setSize(width, height)
        if (ready) {
            logicSize.setSize((width / densityXLocal), (height / densityYLocal))
        }
    }

    /**
     * Fixes the logic size in dp and stops later pixel resizes from changing it.
     */
    override fun resize(width: Float, height: Float) {
        logicSize.setSize(width, height)
        ready = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The canvas is registered only while attached; detaching removes it.
        finCanvasManager.addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.removeCanvas(this)
    }

    companion object {
    }
}
