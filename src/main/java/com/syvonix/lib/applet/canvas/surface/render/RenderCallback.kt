package com.syvonix.lib.applet.canvas.surface.render

import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder

/**
 * Surface callbacks with a render thread: onStart starts the thread, onStop ends it, and
 * queueEvent runs work on it. Events queued before onStart wait and run once the thread starts.
 */
open class RenderCallback : SurfaceHolder.Callback {

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private val pending = ArrayList<Runnable>()

    /**
     * The holder of the current surface, or null while there is none.
     */
    @Volatile
    var surfaceHolder: SurfaceHolder? = null
        private set

    open fun onStart() {
        synchronized(this) {
            if (thread != null) {
                return
            }
            val renderThread = HandlerThread("CanvasRender").also { it.start() }
            val renderHandler = Handler(renderThread.looper)
            thread = renderThread
            handler = renderHandler
            pending.forEach { renderHandler.post(it) }
            pending.clear()
        }
    }

    open fun onStop() {
        synchronized(this) {
            thread?.quitSafely()
            thread = null
            handler = null
        }
    }

    /**
     * Called when the view is done with its surface for good.
     */
    open fun onRelease() {
    }

    fun queueEvent(event: Runnable) {
        synchronized(this) {
            val renderHandler = handler
            if (renderHandler == null) {
                pending.add(event)
            } else {
                renderHandler.post(event)
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceHolder = holder
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
    }
}
