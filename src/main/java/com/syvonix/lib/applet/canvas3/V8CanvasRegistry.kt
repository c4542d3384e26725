/*
 * Tracks, for each FinAppHomeActivity, which canvases are attached, so that a canvas can be found
 * by its canvasId. Canvases with an empty id wait in an unnamed list until onCanvasIdChanged moves
 * them into the id map. Detaching removes a canvas from both, and the activity's destroy event
 * clears everything. Each public method and clearAll is synchronized on the registry, and
 * getManager returns one registry per activity.
 */
package com.syvonix.lib.applet.canvas3

import android.app.Activity
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.lifecycle.lifecycleRegistry
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

/**
 * 主要用于获取绑定到v8 runtime上的canvasId 绑定的 View实例
 */
internal class V8CanvasRegistry private constructor(activity: FinAppHomeActivity) {

    /**
     * Holds canvases that have no id yet; attach checks contains first, so a canvas is added only
     * once.
     */
    private val unnamedCanvas by lazy(CanvasListFactory)
    private val canvasMap by lazy(CanvasMapFactory)

    /**
     * Registers for destroy at construction, so every registry empties itself when its activity
     * ends.
     */
    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                clearAll()
            }
        })
    }

    @Synchronized
    private fun clearAll() {
        canvasMap.clear()
        unnamedCanvas.clear()
    }

    @Synchronized
    fun onCanvasDetached(canvas: V8Canvas) {
        // The map entry is removed only if it still points at this canvas, so a detached canvas
        // never drops a different canvas registered under the same id.
        if (canvasMap[canvas.canvasId] === canvas) canvasMap.remove(canvas.canvasId)
        unnamedCanvas.remove(canvas)
    }

    @Synchronized
    fun onCanvasIdChanged(canvas: V8Canvas) {
        if (canvas.canvasId.isEmpty()) return

        // If another canvas already holds this id, nothing moves and this canvas stays in the
        // unnamed list.
        if (canvasMap.containsKey(canvas.canvasId)) {
            return
        }
        canvasMap[canvas.canvasId] = canvas
        unnamedCanvas.remove(canvas)
    }

    @Synchronized
    fun onCanvasAttached(canvas: V8Canvas) {
        if (canvas.canvasId.isEmpty()) {
            // 用canvasId来作为一个新画布是否是同一个画布的区分
            if (!unnamedCanvas.contains(canvas)) unnamedCanvas.add(canvas)
            return
        }
        // Unlike onCanvasIdChanged, attaching with an id replaces whatever canvas was mapped to
        // it.
        canvasMap[canvas.canvasId] = canvas
    }

    companion object CanvasManagerCompanion {

        private val activityScope: FinAppHomeActivityScope<V8CanvasRegistry> by lazy(ScopeFactory)

        fun getManager(activity: FinAppHomeActivity): V8CanvasRegistry {
            // A new ManagerCreator is built on each call, but a registry is created only when the
            // scope has none for this activity.
            return activityScope.getOrCreate(activity, ManagerCreator(activity))
        }

        private class ManagerCreator(private val activity: FinAppHomeActivity)
            : (Activity) -> V8CanvasRegistry {
            override fun invoke(p1: Activity): V8CanvasRegistry {
                return V8CanvasRegistry(activity)
            }

        }
    }
}
