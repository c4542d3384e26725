/*
 * Runs a dedicated HandlerThread that creates an EGL display, a window surface for the given
 * Surface and an ES 2 context, and makes them current there, optionally sharing objects with
 * sharedContext. Subclasses call start2, then queue GL work with runOnGlThread. stop quits the
 * looper, after which the thread's run override calls onGlThreadRelease and then releaseEgl on
 * that same thread. The volatile ready flag gates queued tasks and swaps. It is set only after
 * initEgl is posted, so any task queued afterwards runs behind initialization in the handler's
 * queue.
 */
package com.syvonix.lib.applet.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface

open class EglRenderer(

    private val source: Surface,

    private val sharedContext: EGLContext? = null

) {

    companion object

    private val glThread by lazy {
        object : HandlerThread("GL-${hashCode()}") {

            /**
             * super.run returns only once the looper quits, so cleanup runs on the thread that
             * owns the context.
             */
            override fun run() {
                super.run()
                onGlThreadRelease()
                releaseEgl()
            }

        }
    }
    /**
     * Created lazily in start2 after the thread starts; HandlerThread.getLooper waits there until
     * the looper is prepared.
     */
    private val glHandler by lazy {
        Handler(glThread.looper)
    }
    private val display by lazy {
        EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    }

    private var eglSurface: EGLSurface? = null

    var eglContext: EGLContext? = null
        private set

    private val swapBuffers = object : Runnable {
        override fun run() {
            swapRequested = false
            EGL14.eglSwapBuffers(display, eglSurface)
        }
    }

    @Volatile
    private var swapRequested = false

    @Volatile
    private var ready = false

    /**
     * Backed by a volatile field, so it can be read from any thread.
     */
    fun isReady(): Boolean {
        return ready
    }

    open fun start2() {
        glThread.start()
        glHandler.post {
            initEgl()
        }
        ready = true
    }

    /**
     * HandlerThread.quit drops the messages still pending, so queued tasks that have not run are
     * discarded.
     */
    open fun stop() {
        glThread.quit()
        ready = false
    }

    open fun onGlThreadRelease() {

    }

    /**
     * ready is checked both when posting and when the task runs, so a task queued before stop is
     * skipped if it only executes afterwards. The task runs with this renderer as its receiver.
     */
    fun runOnGlThread(task: EglRenderer.() -> Unit) {
        if (!ready) {
            return
        }
        glHandler.post {
            if (!ready) {
                return@post
            }
            task()
        }
    }

    /**
     * The context is current only on glThread, so calls from any other thread throw instead of
     * swapping.
     */
    fun swapBuffers() {
        if (Looper.myLooper() != glThread.looper) {
            throw IllegalStateException("Must call in Thread ${glThread.name}")
        }
        if (!ready) {
            return
        }
        EGL14.eglSwapBuffers(display, eglSurface)
    }

    private fun initEgl() {
        // eglInitialize writes the major version to index 0 and the minor version to index 1.
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)

        val configAttributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            // unused attribute pair
            EGL14.EGL_NONE, 0,
            EGL14.EGL_NONE
        )
        // Only the first matching config is requested; the match count goes into a temporary array
        // that is not read.
        val configs = arrayOfNulls<EGLConfig>(1)
        IntArray(1).let {
            EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, configs.size, it, 0)
        }
        val config = configs[0]

        val surfaceAttributes = intArrayOf(EGL14.EGL_NONE)
        eglSurface = EGL14.eglCreateWindowSurface(display, config, source, surfaceAttributes, 0)
        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // Passing sharedContext lets this context use textures created in that context.
        eglContext = EGL14.eglCreateContext(display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT, contextAttributes, 0)

        // Binds the context to the GL thread; all later GL calls made through runOnGlThread rely
        // on this binding.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
    }

    private fun releaseEgl() {
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, eglContext)
        EGL14.eglTerminate(display)
    }

}
