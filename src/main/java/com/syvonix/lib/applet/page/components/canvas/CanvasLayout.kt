/*
 * Hosts canvas views inside a FrameLayout and serves insert, remove and update requests that
 * arrive as JSON strings with a callback id. Each request is parsed into CanvasParams, and
 * positions given in dp are converted to pixels and applied as size and left/top margins. The
 * isNewCanvasSupported flag from the latest insert decides, for later calls, whether canvases come
 * from CanvasView and CanvasRegistry or from CanvasManager with view tags. initWith must run
 * before any request reaches a callback, since pageCore is lateinit. Success is reported through
 * pageCore.invokeCallback, while parse errors and missing canvases return with no callback.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.canvas.view.CanvasView
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.widget.BaseLayout
import com.google.gson.Gson

class CanvasLayout(context: Context) : BaseLayout(context) {
    private val gson = Gson()
    private val finCanvasManager: CanvasRegistry by lazy {
        CanvasRegistry.getManager(context.cast<Activity>())
    }

    /**
     * Each insert overwrites this flag, so remove and update use the lookup path chosen by the
     * most recent insert, not the one the target canvas was created with.
     */
    private var isNewCanvasSupportedByFramework = false
    private lateinit var pageCore: PageCore

    fun initWith(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    fun insertCanvas(params: String?, callbackId: String?) {
        FLog.d(TAG, "insertCanvas params=$params")
        params?.let {
            val canvasParams = try {
                gson.fromJson(it, CanvasParams::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                // The return leaves insertCanvas, so malformed JSON sends no callback at all.
                return
            }

            isNewCanvasSupportedByFramework = canvasParams.isNewCanvasSupported
            val position = canvasParams.position
            val canvasView = if (isNewCanvasSupportedByFramework) {
                CanvasView(context, canvasParams.canvasId!!)
            } else {
                CanvasManager.obtain(context.cast<FinAppHomeActivity>()).createCanvas(
                    canvasParams.canvasId!!,
                    canvasParams.type
                )
            }
            // A null width, height, left or top skips dp2pixels and is passed through orZero.
            val canvasLayoutParams = FrameLayout.LayoutParams(
                position.width?.dp2pixels(context).orZero(),
                position.height?.dp2pixels(context).orZero()
            ).also {
                it.leftMargin = position.left?.dp2pixels(context).orZero()
                it.topMargin = position.top?.dp2pixels(context).orZero()
            }
            addView(canvasView, canvasLayoutParams)

            pageCore.invokeCallback(callbackId, apiOkString("insertCanvas"))
        }
    }

    fun removeCanvas(params: String?, callbackId: String?) {
        params?.let {
            val canvasParams = try {
                gson.fromJson(it, CanvasParams::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return
            }

            // An empty or missing id ends the call silently, with no callback.
            if (canvasParams.canvasId.isNullOrEmpty()) return
            val canvas = if (isNewCanvasSupportedByFramework) {
                val finCanvas = finCanvasManager.getCanvas(canvasParams.canvasId)
                finCanvas as? View
            } else {
                // The view is fetched by tag before destroyCanvas runs, so the reference is
                // already held for removeView below.
                val canvas = findViewWithTag<View>(canvasParams.canvasId)
                CanvasManager.obtain(context.cast<FinAppHomeActivity>()).destroyCanvas(canvasParams.canvasId)
                canvas
            }

            // If no matching view is found, nothing is removed and no callback is sent.
            if (canvas != null) {
                removeView(canvas)
                pageCore.invokeCallback(callbackId, apiOkString("removeCanvas"))
            }
        }
    }

    fun updateCanvas(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateCanvas params=$params")
        params?.let {
            val canvasParams = try {
                gson.fromJson(it, CanvasParams::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return
            }

            if (canvasParams.canvasId.isNullOrEmpty()) return
            val canvasView = if (isNewCanvasSupportedByFramework) {
                val finCanvas = finCanvasManager.getCanvas(canvasParams.canvasId)
                finCanvas as? View
            } else {
                findViewWithTag<View>(canvasParams.canvasId)
            }
            if (canvasView != null) {
                val position = canvasParams.position
                (canvasView.layoutParams as FrameLayout.LayoutParams).also {
                    it.width = position.width?.dp2pixels(context).orZero()
                    it.height = position.height?.dp2pixels(context).orZero()
                    it.leftMargin = position.left?.dp2pixels(context).orZero()
                    it.topMargin = position.top?.dp2pixels(context).orZero()
                }
                // Changing params fields in place does not trigger a layout pass by itself, so
                // requestLayout applies the new size and margins.
                canvasView.requestLayout()
                pageCore.invokeCallback(callbackId, apiOkString("updateCanvas"))
            }

        }
    }

    companion object {
        private const val TAG = "CanvasLayout"
    }
}
