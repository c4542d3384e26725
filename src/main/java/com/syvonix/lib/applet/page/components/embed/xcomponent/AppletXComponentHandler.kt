/*
 * Base class for native views embedded in an applet page, which subclasses build in
 * createXComponent and may update, destroy or feed events. The xParams, host and xComponentView
 * fields are set from inside the module, and they must be set before sendEventToXComponent,
 * updateXComponentViewLayout or a registry removal runs, or the lateinit access throws. Events
 * flow outward to the JS service side through host, and size changes flow inward by comparing the
 * stored params with new ones.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

abstract class AppletXComponentHandler {

    lateinit var xParams: XComponentParams
        internal set
    internal lateinit var host: Host
    lateinit var xComponentView: View
        internal set

    /**
     * 创建原生 XComponent
     */
    abstract fun createXComponent(xParams: XComponentParams, activity: Activity): View

    /**
     * 更新 XComponent
     */
    open fun updateXComponent(xParams: XComponentParams, activity: Activity, xComponent: View) {
        FLog.d(TAG, "updateXComponent: xParams = $xParams")
    }

    /**
     * 销毁 XComponent
     */
    open fun destroyXComponent(xParams: XComponentParams, activity: Activity, xComponent: View) {
        // 从父容器中移除
        val parent: ViewGroup? = xComponent.parent as? ViewGroup
        // A view that was never attached has a null parent, so nothing is removed and no error is
        // raised.
        parent?.removeView(xComponent)
    }

    /**
     * 向 xComponent 发送事件
     */
    fun sendEventToXComponent(eventName: String, params: JSONObject, id: String) {
        FLog.d(TAG, "sendEventToXComponent: eventName = $eventName, params = $params, id = $id")
        val jsonData = JSONObject().apply {
            put("eventName", eventName)
            put("params", params)
            put("id", id)
        }
        // Packs the event into one JSON string with eventName, params and id keys and sends it
        // under the onXComponentEvent name; host must already be assigned.
        host.sendToServiceJSBridge("onXComponentEvent", jsonData.toString())
    }

    /**
     * 接收 xComponent 发送过来的事件
     */
    open fun receiveXComponentEvent(eventName: String, data: JSONObject, id: String, callback: (JSONObject) -> Unit) {
        FLog.d(
            TAG,
            "receiveXComponentEvent: eventName = $eventName, data = $data, id = $id"
        )
    }

    /**
     * Reads the stored xParams as the old state and never assigns the new ones, so the caller must
     * replace xParams after this call. For example, width 100 to 120 with an unchanged height sets
     * only lp.width to 120 dp in pixels.
     */
    internal fun updateXComponentViewLayout(newXParams: XComponentParams) {
        // 更新时，尺寸变化直接同步给 view
        var isSizeChanged = false
        val lp: ViewGroup.LayoutParams = xComponentView.layoutParams
        // This is a plain Float comparison of the two widths, so any difference, however small,
        // counts as a change.
        if (xParams.style.width != newXParams.style.width) {
            lp.width = xComponentView.dipToPx(newXParams.style.width)
            isSizeChanged = true
        }
        if (xParams.style.height != newXParams.style.height) {
            lp.height = xComponentView.dipToPx(newXParams.style.height)
            isSizeChanged = true
        }
        if (isSizeChanged) {
            FLog.d(TAG, "updateXComponentViewLayout: newXParams = $newXParams")
            // Reassigning layoutParams, and not only mutating lp, is what makes Android request a
            // new layout for the view.
            xComponentView.layoutParams = lp
        }
    }

    companion object {
        private const val TAG = "AppletXComponentHandler"
    }
}
