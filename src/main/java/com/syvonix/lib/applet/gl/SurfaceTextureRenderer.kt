/*
 * Draws the frames queued on a SurfaceTexture onto the output Surface, using the EGL thread it
 * inherits from EglRenderer. start2 queues a task on the GL thread that builds the
 * AspectFitRenderer, its texture and the SurfaceTexture bound to that texture. Each
 * frame-available signal then queues drawFrame on that thread, which latches the image, draws it,
 * swaps, and passes the same texture id, matrix and timestamp to the registered FrameCallbacks.
 * The size accessors return zero sizes, and the setters do nothing, until that GL task has run.
 */
package com.syvonix.lib.applet.gl

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import com.syvonix.lib.applet.gl.egl.GlProgram
import com.syvonix.lib.applet.gl.egl.GlProgram.GlProgramType
import com.syvonix.lib.applet.utils.IntSize
import java.util.concurrent.CopyOnWriteArrayList

class SurfaceTextureRenderer(surface: Surface) : EglRenderer(surface) {

    companion object

    private var renderer: AspectFitRenderer? = null
    /**
     * Stays -1 until the GL-thread task in start2 assigns the texture created by the renderer.
     */
    private var textureId = -1
    private val transformMatrix = FloatArray(16)
    /**
     * Copy-on-write, so callbacks can be added or removed from other threads while drawFrame
     * iterates on the GL thread.
     */
    private val frameCallbacks = CopyOnWriteArrayList<FrameCallback>()

    /**
     * Null until the GL-thread task queued by start2 has run, and again after onGlThreadRelease.
     */
    var surfaceTexture: SurfaceTexture? = null
        private set

    private fun drawFrame() {
        if (!isReady()) {
            return
        }
        // updateTexImage must come before getTransformMatrix, because the matrix describes the
        // image that was just latched.
        surfaceTexture?.updateTexImage()
        surfaceTexture?.getTransformMatrix(transformMatrix)
        renderer?.draw(textureId, transformMatrix)
        swapBuffers()

        // Callbacks run on the GL thread after the swap, so they see the frame that was already
        // shown.
        if (frameCallbacks.isNotEmpty()) {
            for (callback in frameCallbacks) {
                callback.onFrame(textureId, transformMatrix, surfaceTexture?.timestamp!!)
            }
        }
    }

    override fun start2() {
        super.start2()

        runOnGlThread {
            renderer = AspectFitRenderer("preview", GlProgram(GlProgramType.TEXTURE_EXT))
            textureId = renderer!!.createTexture()

            surfaceTexture = SurfaceTexture(textureId)

            surfaceTexture?.setOnFrameAvailableListener(object : SurfaceTexture.OnFrameAvailableListener {
                override fun onFrameAvailable(updatedTexture: SurfaceTexture) {
                    if (!isReady()) {
                        return
                    }
                    // The listener may fire on another thread, so drawing is reposted to the GL
                    // thread, where the EGL context is current.
                    runOnGlThread {
                        drawFrame()
                    }
                }
            })
        }
    }

    override fun stop() {
        // The listener is detached before super.stop so that no further draws get queued.
        surfaceTexture?.setOnFrameAvailableListener(null)
        frameCallbacks.clear()
        super.stop()
    }

    fun getContentSize() = renderer?.contentSize?.toSize() ?: IntSize(0, 0)

    fun getViewSize() = renderer?.viewSize?.toSize() ?: IntSize(0, 0)

    fun setContentSize(width: Int, height: Int) {
        renderer?.setContentSize(width, height)
    }

    fun setViewSize(width: Int, height: Int) {
        renderer?.setViewSize(width, height)
    }

    /**
     * Runs on the GL thread after its looper exits and before releaseEgl, so the context is still
     * current for glDeleteTextures.
     */
    override fun onGlThreadRelease() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        surfaceTexture?.release()
        surfaceTexture = null

        renderer?.release(true)
        renderer = null
    }

    fun addFrameCallback(callback: FrameCallback) {
        // Duplicates are skipped, so each callback gets exactly one onFrame per frame.
        if (frameCallbacks.contains(callback)) {
            return
        }
        frameCallbacks.add(callback)
    }

    fun removeFrameCallback(callback: FrameCallback) {
        frameCallbacks.remove(callback)
    }

    interface FrameCallback {
        fun onFrame(textureId: Int, transformMatrix: FloatArray, timestamp: Long)
    }

}
