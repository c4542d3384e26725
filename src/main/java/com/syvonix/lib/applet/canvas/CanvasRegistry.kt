/*
 * Keeps one table per activity that maps string ids to canvases, so an offscreen canvas can be
 * created once and found again by its id. Instances come only from getManager, which asks an
 * ActivityScope for the registry of the given activity and supplies a factory that builds one for
 * it.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.base.Canvas2
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas
import com.syvonix.lib.applet.utils.ActivityScope
import com.syvonix.lib.applet.utils.IntSize

internal class CanvasRegistry private constructor(private val activity: Activity) {
    /**
     * The map is created on first access. Registering a canvas under an id that is already taken
     * replaces the earlier canvas.
     */
    private val canvasMapLazy = lazy { hashMapOf<String, Canvas2>() }
    private val canvas2dMap: HashMap<String, Canvas2> by canvasMapLazy

    val isEnabled: Boolean = true

    companion object {
        private val scopeLazy = lazy { ActivityScope<CanvasRegistry>() }
        private val scope by scopeLazy

        fun getManager(activity: Activity): CanvasRegistry {
            return scope.getOrCreate(activity) { CanvasRegistry(it) }
        }
    }

    /**
     * Returns null for an id that was never registered or has been removed.
     */
    fun getCanvas(canvasId: String): Canvas2? {
        return canvas2dMap[canvasId]
    }

    /**
     * Removes the canvas's own entry only, so another canvas later registered under the same id
     * stays.
     */
    fun removeCanvas(canvas: Canvas2) {
        if (canvas2dMap[canvas.canvasId] === canvas) canvas2dMap.remove(canvas.canvasId)
    }

    fun createCanvas(canvasId: String, width: Int, height: Int): OffscreenCanvas {
        return OffscreenCanvas(activity, canvasId, IntSize(width, height))
            .also { addCanvas(it) }
    }

    fun addCanvas(canvas: Canvas2) {
        canvas2dMap[canvas.canvasId] = canvas
    }

}
