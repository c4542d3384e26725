/*
 * Mirrors the frames of a SurfaceTextureRenderer onto a second Surface. startRenderThread starts
 * its own HandlerThread. On that thread it creates an EglCore sharing the source's EGL context, so
 * the source's texture id is valid there, and an AspectFitRenderer sized from the source, then
 * registers itself as a FrameCallback. Each onFrame is reposted to this thread, which draws the
 * frame and swaps with the source's timestamp. release unregisters and quits the thread, whose run
 * override frees the EGL objects on that thread.
 */
package com.syvonix.lib.applet.gl

import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.syvonix.lib.applet.gl.egl.EglCore
import com.syvonix.lib.applet.gl.egl.EglWindowSurface
import com.syvonix.lib.applet.gl.egl.GlProgram
import com.syvonix.lib.applet.gl.egl.GlProgram.GlProgramType
import com.syvonix.lib.applet.utils.IntSize

class SharedSurfaceRenderer(private val surface: Surface) : SurfaceTextureRenderer.FrameCallback {

    companion object

    private var eglCore: EglCore? = null
    private var eglWindowSurface: EglWindowSurface? = null

    private var renderThread: HandlerThread? = null
    private var handler: Handler? = null

    private var renderer: AspectFitRenderer? = null
    private var glSurface: SurfaceTextureRenderer? = null

    /**
     * True only once the setup task on the render thread has finished, so frames arriving earlier
     * are dropped.
     */
    val hasGlSurface
        get() = glSurface != null

    fun startRenderThread(glSurface: SurfaceTextureRenderer, viewSize: IntSize? = null): Handler {
        renderThread = object : HandlerThread("SharedSurfaceThread") {

            override fun run() {
                super.run()

                // A setup task still queued at release has run by now, so its callback goes too.
                this@SharedSurfaceRenderer.glSurface?.removeFrameCallback(this@SharedSurfaceRenderer)
                this@SharedSurfaceRenderer.glSurface = null
                renderer?.release(true)
                renderer = null
                eglWindowSurface?.release()
                eglWindowSurface = null
                eglCore?.release()
                eglCore = null
            }

        }
        renderThread?.start()
        // getLooper waits until the new thread has prepared its looper, so the handler can be
        // built right away.
        val looper = renderThread!!.looper
        handler = Handler(looper)
        handler?.post {
            // If the surface is invalid, setup is skipped and glSurface stays null, so every later
            // onFrame is ignored.
            if (!surface.isValid()) {
                return@post
            }

            eglCore = EglCore(glSurface.eglContext, 1)
            eglWindowSurface = EglWindowSurface(eglCore!!, surface, false)
            eglWindowSurface?.makeCurrent()

            renderer =
                AspectFitRenderer("share", GlProgram(GlProgramType.TEXTURE_EXT))
            glSurface.getContentSize().run {
                renderer?.setContentSize(width, height)
            }

            (viewSize ?: glSurface.getViewSize()).run {
                renderer?.setViewSize(width, height)
            }

            glSurface.addFrameCallback(this@SharedSurfaceRenderer)
            this@SharedSurfaceRenderer.glSurface = glSurface
        }
        return handler!!
    }

    fun release() {
        glSurface?.removeFrameCallback(this)
        glSurface = null
        renderThread?.quitSafely()
        renderThread = null
        handler = null
    }

    override fun onFrame(textureId: Int, frameMatrix: FloatArray, timestamp: Long) {
        if (!hasGlSurface) {
            return
        }
        // Called on the source's GL thread; drawing is moved to this thread, where this EGL
        // surface is current.
        handler?.post {
            if (!hasGlSurface) {
                return@post
            }
            eglWindowSurface?.setPresentationTime(timestamp)
            renderer?.draw(textureId, frameMatrix)
            eglWindowSurface?.swapBuffers()
        }
    }

}
