/*
 * Relays render-callback lifecycle events to every listener registered on the owning
 * CanvasSurfaceView. Start, surface-created and surface-destroyed notifications run after the
 * superclass handling and are deferred through queueEvent. Stop notifications run at once on the
 * calling thread, and release is forwarded to the view's surfaceCallback.
 */
package com.syvonix.lib.applet.canvas.surface

import android.view.SurfaceHolder
import com.syvonix.lib.applet.canvas.surface.render.RenderCallback

class SurfaceEventDispatcher internal constructor(internal val view: CanvasSurfaceView) : RenderCallback() {

    override fun onStart() {
        super.onStart()
        queueEvent(Runnable {
            // The listener list is copied when the queued task runs, not when it is queued, so a
            // listener that registers or unregisters during its callback cannot disturb the
            // iteration. Clearing empties only this local copy.
            val listeners = ArrayList(view.lifecycleListeners)
            listeners.forEach { it.onStart() }
            listeners.clear()
        })
    }

    override fun onStop() {
        super.onStop()
        val listeners = ArrayList(view.lifecycleListeners)
        listeners.forEach { it.onStop() }
        listeners.clear()
    }

    override fun onRelease() {
        // Does nothing when the view has no surfaceCallback.
        view.surfaceCallback?.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        queueEvent(Runnable {
            val listeners = ArrayList(view.lifecycleListeners)
            listeners.forEach { it.onSurfaceCreated() }
            listeners.clear()
        })
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        super.surfaceDestroyed(holder)
        queueEvent(Runnable {
            val listeners = ArrayList(view.lifecycleListeners)
            listeners.forEach { it.onSurfaceDestroyed() }
            listeners.clear()
        })
    }

}
