/*
 * Renders a native map view into an embedded-widget surface and forwards touches to it. When its
 * own surface is created, it stores the surface and asks the host through "customGetUsingMap"
 * which provider is in use. After 100 ms it inserts the native map, publishes the widget event and
 * hooks the map frame's draw callback. Page and frame draws then call attachSurface, which passes
 * the surface stored under EmbeddedWidgetKeys.surfaceKey(map id) to drawSurface, while draw()
 * paints mapChildView. Touches are rebuilt and routed to the map's child view, on the UI thread
 * when the provider is "baidu", and destroy or surface loss clears the stored state.
 */
package com.syvonix.lib.applet.page.embed.map.client

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embed.client.EmbeddedWidgetKeys
import com.syvonix.lib.applet.page.embed.client.SurfaceEmbeddedClient
import com.syvonix.lib.applet.digest.EventDigest
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.CustomEventHelper
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class MapDrawWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : SurfaceEmbeddedClient(pageCore, params, widget), ViewTreeObserver.OnDrawListener {

    /**
     * Read on first use; a missing "map-id" entry throws NullPointerException, so that key must be
     * present before any method calls getMapId.
     */
    private val mapIdLazy = lazy {
        params["map-id"]!!
    }

    /**
     * Found lazily as the first child of the tagged view's first child, painted by draw(), and
     * reset to null by detachDrawListener so it is looked up again.
     */
    private var mapChildView: View? = null

    private var viewTreeObserver: ViewTreeObserver? = null

    // 每次attachSurface后跳过下一次onDraw
    private var skipNextDraw = false

    /**
     * Set only by the host's reply to "customGetUsingMap"; while it is null or not "baidu",
     * touches go to the frame itself on the calling thread.
     */
    private var mapProvider: String? = null

    override fun onDestroy() {
        super.onDestroy()
        detachDrawListener()
    }

    /**
     * Does nothing without a map layout; otherwise alternates, e.g. the first call attaches and
     * sets skipNextDraw, the second only clears it, so a surface is attached on every other call.
     */
    override fun onDraw() {
        val pageView = getPageCore()
        pageView.getMapLayout()?.let {
            if (skipNextDraw) {
                skipNextDraw = false
                return
            }
            if (mapChildView == null) {
                // If the tag lookup or the ViewGroup cast fails, mapChildView stays null and the
                // lookup repeats on the next non-skipped draw.
                val frame = it.findViewWithTag<ViewGroup>(getMapId())?.getChildAt(0) as? ViewGroup
                mapChildView = frame?.getChildAt(0)
                attachSurface()
                skipNextDraw = true
            } else {
                attachSurface()
                skipNextDraw = true
            }
        }
    }

    /**
     * Without a map layout even super.onSurfaceCreated is not called, so the surface is neither
     * registered nor stored.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        val pageView = getPageCore()
        pageView.getMapLayout()?.let { mapLayout ->
            super.onSurfaceCreated(surface)
            // Stored under the plain map id, while attachSurface reads
            // EmbeddedWidgetKeys.surfaceKey(map id), the key MapWidget writes.
            getSurfaceStore().putSurface(getMapId(), surface)
            val params = getParams()
            // The same value is the event payload and feeds the digest key built below.
            val nameData = params.get("map") as String?
            CustomEventHelper.invokeCustomEvent(
                getPageCore().host,
                "customGetUsingMap",
                nameData,
                object : FinEventHandler {
                    override fun customInvoke(event: String, params: Any?): Any? {
                        // A non-String reply leaves mapProvider null.
                        mapProvider = params as? String
                        return null
                    }
                },
                EventDigest.buildKeyWithHash("customGetUsingMap", nameData)
            )
            getHandler().postDelayed({
                val data = params.get("data") as String?
                mapLayout.handleEvent("insertNativeMap", data, null)
                val jsonObj = JSONObject().apply {
                    put("viewId", getMapId())
                }
                // Publishes {"viewId": <map id>} under the event name derived from the map id.
                getPageCore().publishEvent(EmbeddedWidgetKeys.eventName(getMapId()), jsonObj.toString())
                // The frame draw hook is installed only if a surface already exists under
                // surfaceKey(map id) and the tagged view's first child is an OnDrawListenLayout.
                getSurfaceStore().getSurface(EmbeddedWidgetKeys.surfaceKey(getMapId()))?.let {
                    mapLayout.findViewWithTag<ViewGroup>(getMapId())?.getChildAt(0)?.let { frame ->
                        (frame as? OnDrawListenLayout)?.let { onDrawListenLayout ->
                            onDrawListenLayout.setOnDrawListener(object : OnDrawListenLayout.OnDrawListener {
                                // This path ignores skipNextDraw, so every frame draw attaches.
                                override fun onDraw(canvas: Canvas) {
                                    if (mapChildView == null) {
                                        mapChildView = onDrawListenLayout.getChildAt(0)
                                        attachSurface()
                                    } else {
                                        attachSurface()
                                    }
                                }
                            })
                        }
                    }
                }
            }, 100)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        detachDrawListener()
    }

    /**
     * A null event returns false; otherwise a copy with rewritten pointer ids and action is
     * dispatched, then recycled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (event != null) {
            val count = event.pointerCount
            val pointerProperties = Array(count) {
                val pp = PointerProperties()
                event.getPointerProperties(it, pp)
                pp.id = it // 设置pointerId和pointerIndex一致
                pp
            }
            val pointerCoords = Array(count) {
                val pc = PointerCoords()
                event.getPointerCoords(it, pc)
                pc
            }
            // 判断是否是POINTER_DOWN或者POINTER_UP，且index为0，其各自对应的action要重新做处理
            // 不是则保持原来的action即可
            val aciton = if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.actionIndex == 0) {
                (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) or MotionEvent.ACTION_POINTER_DOWN
            } else if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) {
                (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) or MotionEvent.ACTION_POINTER_UP
            } else {
                // ACTION_DOWN, ACTION_MOVE and pointer actions at index 1 or higher keep their
                // original bits.
                event.action
            }
            val newEvent = MotionEvent.obtain(event.downTime, event.eventTime,
                aciton, event.pointerCount, pointerProperties, pointerCoords,
                event.metaState, event.buttonState,
                event.xPrecision, event.yPrecision,
                event.deviceId, event.edgeFlags,
                event.source, event.flags)
            // 内核版本低于46600时，按像素比缩放坐标
            if (getCoreVersion() < 46600) {
                // With a ratio of 2, a touch at (400, 600) becomes (200, 300).
                newEvent.transform(Matrix().apply {
                    val devicePixelRatio = getDevicePixelRatio()
                    setScale(1f / devicePixelRatio, 1f / devicePixelRatio)
                })
            }
            val handled = dispatchTouchEvent(newEvent)
            // Recycling here is why dispatchTouchEvent copies the event before posting it to the
            // UI thread.
            newEvent.recycle()
            handled
        } else false
    }

    /**
     * Returns false when the layout, tagged view or target child is missing; for "baidu" the
     * target is one level deeper.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val pageView = getPageCore()
        pageView.getMapLayout()?.findViewWithTag<ViewGroup>(getMapId())?.let {
            var view: View? = it.getChildAt(0)
            if (mapProvider == "baidu") {
                view = (view as? ViewGroup)?.getChildAt(0)
            }
            view?.let {
                val copy = if (mapProvider == "baidu") MotionEvent.obtain(event) else null
                val runnable = Runnable {
                    it.dispatchTouchEvent(copy ?: event)
                    copy?.recycle()
                }
                return if (mapProvider == "baidu") {
                    val activity = getActivity()
                    activity.runOnUiThread(runnable)
                    // Reports the event as handled at once, before the posted dispatch has run.
                    true
                } else {
                    it.dispatchTouchEvent(event)
                }
            }
        }
        return false
    }

    override fun draw(
        canvas: Canvas,
        surface: Surface?
    ) {
        // A null mapChildView draws nothing; exceptions from the map view are printed and
        // swallowed.
        try {
            mapChildView?.draw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the plain-key surface and the child view. If an observer was recorded, the listener
     * is removed from it, or from the page's current observer once it is no longer alive, because
     * calls on a dead ViewTreeObserver throw IllegalStateException.
     */
    private fun detachDrawListener() {
        getSurfaceStore().putSurface(getMapId(), null)
        mapChildView = null
        viewTreeObserver?.let {
            if (it.isAlive) {
                it.removeOnDrawListener(this)
            } else {
                getPageCore().viewTreeObserver.removeOnDrawListener(this)
            }
        }
    }

    /**
     * A no-op until a surface exists under surfaceKey(map id).
     */
    private fun attachSurface() {
        getSurfaceStore().getSurface(EmbeddedWidgetKeys.surfaceKey(getMapId()))?.let {
            drawSurface(it)
        }
    }

    override fun getWidgetType(): String {
        return getMapId()
    }

    private fun getMapId(): String {
        return mapIdLazy.value
    }

}
