/*
 * Forms a base for TBS embedded-widget clients that mostly log lifecycle callbacks. On destroy,
 * when a viewId is available, it publishes a page event carrying that id so the page can react to
 * the widget's removal.
 */
package com.syvonix.lib.applet.embedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

abstract class EmbeddedWidgetClient(
    val pageCore: PageCore,
    val params: Map<String, String>,
    widget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    companion object {
        private const val TAG = "AbsEmbeddedWC"
    }

    /**
     * When null, destruction is not reported to the page.
     */
    abstract val viewId: String?

    override fun onRectChanged(rect: Rect?) {
    }

    /**
     * Returns false, so the event is not reported as consumed.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onActive() {
        FLog.d(TAG, "onActive")
    }

    override fun onDeactive() {
        FLog.d(TAG, "onDeactive")
    }

    /**
     * The event name embeds the viewId, and the JSON payload repeats it as "viewId". It is sent
     * through pageCore.post rather than immediately.
     */
    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        val viewId = this.viewId
        if (viewId != null) {
            pageCore.post(Runnable {
                val data = JSONObject().put("viewId", viewId).toString()
                pageCore.publishEvent("onTongcengWidgetDestroy_$viewId", data)
            })
        }
    }

    override fun onRequestRedraw() {
        FLog.d(TAG, "onRequestRedraw")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        FLog.d(TAG, "onSurfaceCreated surface: $surface")
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        FLog.d(TAG, "onSurfaceDestroyed surface: $surface")
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        FLog.d(TAG, "onVisibilityChanged isVisible: $isVisible")
    }

}
