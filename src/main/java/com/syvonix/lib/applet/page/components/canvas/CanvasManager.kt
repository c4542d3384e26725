/*
 * Keeps the canvases created for one home activity, keyed by canvas id. Non-game applets create
 * views with createCanvas and later fetch them with getCanvas. Game applets are routed to a
 * separate map instead: the first id requested gets the host's game canvas view, and each later
 * new id gets an offscreen canvas. When the activity is destroyed, 2D contexts are released and
 * both maps are cleared.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.view.View
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.lifecycle.lifecycleRegistry
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeHelper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.utils.ActivityInstanceCache

@Suppress("MemberVisibilityCanBePrivate")
internal class CanvasManager private constructor(private val activity: FinAppHomeActivity) {

    companion object {
        private const val TAG = "CanvasManager"
        /**
         * Lives in the companion, so one map is shared by all activities; obtain passes it to
         * ActivityInstanceCache together with the factory for a new manager.
         */
        private val canvasManagerCache: HashMap<String, CanvasManager> = HashMap()

        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return ActivityInstanceCache.getOrCreate(activity, canvasManagerCache) { CanvasManager(it) }
        }
    }

    /**
     * Filled only by createCanvas; creating a canvas with an id already in use overwrites that
     * entry.
     */
    private val canvasMap: HashMap<String, View /* ICanvas */> = HashMap()
    /**
     * Filled only by getGameCanvas, so destroyCanvas never removes anything from it.
     */
    private val gameCanvasMap: HashMap<String, Any /* ICanvas */> = HashMap()

    init {
        // drop all canvases when the activity is destroyed
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            // Releasing maps here keeps views and offscreen canvases from outliving the destroyed
            // activity; 2D canvas contexts are released on this path as well.
            override fun onDestroy() {
                // Contexts are released before the clear, because after it the views are no longer
                // reachable from this manager.
                canvasMap.values.forEach { if (it is Canvas2DView) it.canvasContext.release() }
                canvasMap.clear()
                gameCanvasMap.clear()
            }
        })
    }

    fun createCanvas(canvasId: String, type: String?): View /* ICanvas */ {
        FLog.d(TAG, "createCanvas canvasId=$canvasId type=$type")
        // The match ignores case, so "WebGL" also takes this branch; null or any other type yields
        // a 2D view.
        val canvas = if ("webgl".equals(type, true)) {
            TODO("createCanvas for webgl is not supported yet")
        } else {
            // default: 2d
            Canvas2DView(activity)
        }
        canvas.tag = canvasId
        canvasMap[canvasId] = canvas
        return canvas
    }

    fun destroyCanvas(canvasId: String) {
        // For an unknown id, remove returns null, the is-check fails and nothing happens.
        val canvas = canvasMap.remove(canvasId)
        if (canvas is Canvas2DView) {
            canvas.canvasContext.release()
        }
    }

    fun getCanvas(canvasId: String): Any /* ICanvas */ {
        // The applet's game flag decides which map is read, so game applets never receive views
        // made by createCanvas here.
        return if (activity.getHost().finAppInfo.isGame) {
            getGameCanvas(canvasId)
        } else {
            FLog.d(TAG, "getCanvas canvasId=$canvasId")
            // Throws if createCanvas was not called first for this id.
            canvasMap[canvasId]!! as ICanvas
        }
    }

    private fun getGameCanvas(canvasId: String): Any /* ICanvas */ {
        // Example: a first call with "a" returns the game view; "a" again returns that same view;
        // "b" then gets a new OffScreenCanvasV8.
        return if (gameCanvasMap.isEmpty()) {
            (FinAppHomeHelper.get(activity).getGameCanvasView() as View)
                    .also {
                        it.tag = canvasId
                        gameCanvasMap[canvasId] = it
                    }
        } else {
            if (gameCanvasMap.containsKey(canvasId)) {
                gameCanvasMap[canvasId]!!
            } else {
                OffScreenCanvasV8(canvasId, activity).also {
                    gameCanvasMap[canvasId] = it
                }
            }
        }
    }

}
