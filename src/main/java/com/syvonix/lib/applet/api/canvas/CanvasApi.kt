package com.syvonix.lib.applet.api.canvas

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.canvas.base.Canvas2
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvas
import com.syvonix.lib.applet.utils.MainHandler
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * The JS APIs of the page canvases.
 *
 * - insertCanvas / updateCanvas / removeCanvas place the native canvas views of the calling page
 *   (its CanvasLayout, over the page web view); they answer through the page.
 * - drawCanvas {canvasId, actions: [{method, data}], reserve} draws a batch on a canvas: the new
 *   canvas (CanvasRegistry) through its context's serializeOptions, the page 2D canvas or an
 *   offscreen canvas through Canvas2DContext.
 * - createOffscreenCanvas {canvasId, width, height} makes an offscreen bitmap canvas (logical size).
 * - canvasToTempFilePath writes a region of a 2D canvas as a png / jpg in the temp dir.
 * - canvasMethod {canvasId, method, ...} (synchronous) runs getImageData, putImageData, toDataURL
 *   and measureText on a native canvas; for a canvas the page draws itself the call goes to the
 *   page and waits for its answer.
 */
class CanvasApi(private val host: Host) : SyncApi(host.activity) {

    private val layouts = WeakHashMap<PageCore, CanvasLayout>()
    private val offscreenCanvases = HashMap<String, OffScreenCanvas>()

    override fun apis(): Array<String> = arrayOf(
        INSERT_CANVAS, UPDATE_CANVAS, REMOVE_CANVAS, DRAW_CANVAS, CREATE_OFFSCREEN_CANVAS,
        CANVAS_TO_TEMP_FILE_PATH, CANVAS_METHOD
    )

    override fun invoke(event: String?, param: JSONObject?): String? {
        val options = param ?: JSONObject()
        return when (event) {
            CANVAS_METHOD -> canvasMethod(event, options)
            CREATE_OFFSCREEN_CANVAS -> createOffscreenCanvas(event, options)
            else -> null
        }
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        val options = param ?: JSONObject()
        when (event) {
            INSERT_CANVAS, UPDATE_CANVAS, REMOVE_CANVAS -> placeCanvas(event, options, callback)
            DRAW_CANVAS -> drawCanvas(event, options, callback)
            CANVAS_TO_TEMP_FILE_PATH -> {
                val canvasId = options.optString("canvasId")
                try {
                    withCanvas(this, canvasId, ToTempFilePathAction(this, options, callback, event))
                } catch (e: Throwable) {
                    callback?.onFail(apiFail(event, e.message))
                }
            }
            else -> if (callback != null) super.invoke(event, param, callback)
        }
    }

    /**
     * The page the call came from: the top page of the host.
     */
    private fun currentPageCore(): PageCore? = host.pageStack?.currentPage?.pageCore

    private fun canvasLayoutOf(pageCore: PageCore): CanvasLayout {
        return layouts.getOrPut(pageCore) {
            CanvasLayout(pageCore.context).also {
                it.initWith(pageCore)
                pageCore.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    private fun placeCanvas(event: String, options: JSONObject, callback: ICallback?) {
        val pageCore = currentPageCore()
        if (pageCore == null) {
            callback?.onFail(apiFail(event, "no page"))
            return
        }
        val callbackId = callback?.event?.callbackId
        val params = options.toString()
        val layout = canvasLayoutOf(pageCore)
        when (event) {
            INSERT_CANVAS -> layout.insertCanvas(params, callbackId)
            UPDATE_CANVAS -> layout.updateCanvas(params, callbackId)
            else -> layout.removeCanvas(params, callbackId)
        }
    }

    private fun drawCanvas(event: String, options: JSONObject, callback: ICallback?) {
        val canvasId = options.optString("canvasId")
        try {
            val canvas2 = canvas2Of(canvasId)
            if (canvas2 != null) {
                canvas2.canvasContext.serializeOptions(options)
            } else {
                val actions = options.optJSONArray("actions") ?: org.json.JSONArray()
                val reserve = options.optBoolean("reserve")
                withCanvas(this, canvasId) { context -> context.draw(actions, reserve) }
            }
            callback?.onSuccess(apiOk(event))
        } catch (e: Throwable) {
            FLog.e(TAG, "drawCanvas $canvasId failed", e)
            callback?.onFail(apiFail(event, e.message))
        }
    }

    private fun createOffscreenCanvas(event: String, options: JSONObject): String {
        val canvasId = options.optString("canvasId").ifEmpty { "offscreen_${System.currentTimeMillis()}" }
        val width = options.optDouble("width", 300.0).dp2pixels(context)
        val height = options.optDouble("height", 150.0).dp2pixels(context)
        if (width <= 0 || height <= 0) {
            return apiFailString(event, "invalid width or height")
        }
        offscreenCanvases[canvasId] = OffScreenCanvas(canvasId, host.activity, width, height)
        return apiOk(event).put("canvasId", canvasId).toString()
    }

    private fun canvasMethod(event: String, options: JSONObject): String {
        val canvasId = options.optString("canvasId")
        val method = options.optString("method")
        val canvas2 = canvas2Of(canvasId)
        if (canvas2 != null) {
            return when (method) {
                "getImageData" -> GetImageBase64Action(options, event, method)(canvas2)
                "putImageData" -> PutImageDataAction(options, event)(canvas2)
                "toDataURL" -> {
                    val jpeg = options.optString("type") == "image/jpeg"
                    ToDataUrlAction(
                        if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                        (options.optDouble("encoderOptions", 0.92) * 100).toInt(),
                        event, method, if (jpeg) "image/jpeg" else "image/png"
                    )(canvas2)
                }
                "measureText" -> apiOk(event).put("method", method)
                    .put("width", MeasureTextAction(options.optString("text"))(canvas2).toDouble()).toString()
                else -> ApiFailTask(event, method)()
            }
        }
        if (findCanvas(canvasId) != null) {
            return when (method) {
                "getImageData" -> GetImageDataTask(this, options, canvasId, event, method)()
                "putImageData" -> {
                    val bytes = Base64.decode(options.optString("data"), Base64.DEFAULT)
                    PutImageDataTask(
                        this, options, options.optInt("width"), options.optInt("height"), canvasId, bytes, event
                    )()
                }
                else -> ApiFailTask(event, method)()
            }
        }
        return notifyPageCanvasMethod(event, options, method)
    }

    /**
     * Hands the call to the page, whose script draws the canvas, and waits for its answer; the
     * answer comes on the main thread, so this cannot wait there.
     */
    private fun notifyPageCanvasMethod(event: String, options: JSONObject, method: String): String {
        val pageCore = currentPageCore()
        if (pageCore == null || Looper.myLooper() == Looper.getMainLooper()) {
            return ApiFailTask(event, method)()
        }
        val result = AtomicReference<String?>()
        val latch = CountDownLatch(1)
        val callback = JsResultCallback<String>(options, result, latch)
        MainHandler.handler.post {
            pageCore.notifyWebView(pageCore.pageWebView, CANVAS_METHOD, options.toString(), callback)
        }
        latch.await(PAGE_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return result.get() ?: ApiFailTask(event, method)()
    }

    private fun canvas2Of(canvasId: String): Canvas2? =
        if (canvasId.isEmpty()) null else CanvasRegistry.getManager(host.activity).getCanvas(canvasId)

    /**
     * The page 2D canvas or offscreen canvas with this id, or null.
     */
    private fun findCanvas(canvasId: String): ICanvas? {
        offscreenCanvases[canvasId]?.let { return it }
        val activity = host.activity as? FinAppHomeActivity ?: return null
        return try {
            CanvasManager.obtain(activity).getCanvas(canvasId) as? ICanvas
        } catch (e: NullPointerException) {
            null
        }
    }

    companion object {
        private const val TAG = "CanvasApi"

        private const val INSERT_CANVAS = "insertCanvas"
        private const val UPDATE_CANVAS = "updateCanvas"
        private const val REMOVE_CANVAS = "removeCanvas"
        private const val DRAW_CANVAS = "drawCanvas"
        private const val CREATE_OFFSCREEN_CANVAS = "createOffscreenCanvas"
        private const val CANVAS_TO_TEMP_FILE_PATH = "canvasToTempFilePath"
        private const val CANVAS_METHOD = "canvasMethod"

        private const val PAGE_ANSWER_TIMEOUT_SECONDS = 5L

        /**
         * Runs action on the 2D context of the canvas canvasId (a page 2D canvas or an offscreen
         * canvas); throws when there is none.
         */
        fun withCanvas(api: CanvasApi, canvasId: String, action: (Canvas2DContext) -> Any?): Any? {
            val canvas = api.findCanvas(canvasId)
                ?: throw IllegalArgumentException("canvas $canvasId not found")
            return CanvasContextAction(action)(canvas)
        }

        /**
         * Where canvasToTempFilePath writes: the applet's temp dir.
         */
        fun fileManager(api: CanvasApi): AbsAppletDirProvider =
            AppletTempDirProvider.createByAppConfig(api.host.activity, api.host.appConfig)
    }
}
