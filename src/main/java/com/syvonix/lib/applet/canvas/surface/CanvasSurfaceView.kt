package com.syvonix.lib.applet.canvas.surface

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A SurfaceView whose surface events run on a render thread through [SurfaceEventDispatcher]:
 * the [surfaceCallback] draws, the [lifecycleListeners] hear of start, stop and the surface
 * coming and going. The thread runs while the view is attached to a window.
 */
open class CanvasSurfaceView(context: Context) : SurfaceView(context) {

    interface LifecycleListener {
        fun onStart()
        fun onStop()
        fun onSurfaceCreated()
        fun onSurfaceDestroyed()
    }

    val lifecycleListeners: MutableList<LifecycleListener> = CopyOnWriteArrayList()

    var surfaceCallback: SurfaceCallback? = null

    private val dispatcher = SurfaceEventDispatcher(this)

    init {
        holder.addCallback(dispatcher)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                dispatcher.queueEvent(Runnable { surfaceCallback?.onSurfaceCreated(holder, dispatcher) })
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                dispatcher.queueEvent(Runnable {
                    surfaceCallback?.onSurfaceChanged(holder, format, width, height, dispatcher)
                })
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                dispatcher.queueEvent(Runnable { surfaceCallback?.onSurfaceDestroyed(holder, dispatcher) })
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        dispatcher.onStart()
    }

    override fun onDetachedFromWindow() {
        dispatcher.onStop()
        dispatcher.onRelease()
        super.onDetachedFromWindow()
    }
}
