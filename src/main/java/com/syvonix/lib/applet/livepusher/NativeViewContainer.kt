package com.syvonix.lib.applet.livepusher

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.media.video.livecontainer.EmptyNativeCallback
import com.syvonix.lib.applet.media.video.livecontainer.JsonCallbackWrapper
import com.syvonix.lib.applet.media.video.livecontainer.LivePlayerManager
import com.syvonix.lib.applet.media.video.livecontainer.LivePlayerPipListener
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherManager
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherPipListener
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PageNavigationListener
import org.json.JSONObject

/**
 * The native views of one page ("live-player", "live-pusher", "camera": the host's classes behind
 * [LivePlayerNativeView], [LivePusherNativeView], [CameraNativeView]), in a layer over the page, by
 * native view id. Their events go to the page with the view's id; a live player or pusher follows
 * its page into the small window as its "pictureInPictureMode" says.
 */
@SuppressLint("ViewConstructor")
class NativeViewContainer(private val pageCore: PageCore) : FrameLayout(pageCore.activity) {

    private class Shown(val type: String, val nativeView: INativeView, val view: View, val pipListener: PageNavigationListener?)

    private val shown = LinkedHashMap<String, Shown>()

    fun getLivePlayerViews(): Map<String, View> = viewsOf(LIVE_PLAYER)

    fun getLivePusherViews(): Map<String, View> = viewsOf(LIVE_PUSHER)

    private fun viewsOf(type: String): Map<String, View> =
        shown.filterValues { it.type == type }.mapValues { it.value.view }

    /**
     * Shows the native view [type] of [params]' id, or updates it when it is shown already.
     */
    fun show(type: String, params: ShowNativeViewParams) {
        val id = params.nativeViewId
        shown[id]?.let {
            it.nativeView.onUpdateView(context, params, it.view)
            return
        }
        val host = pageCore.host
        val nativeView = when (type) {
            LIVE_PLAYER -> LivePlayerNativeView(host)
            LIVE_PUSHER -> LivePusherNativeView(host)
            CAMERA -> CameraNativeView(host)
            else -> return
        }
        val view = nativeView.onCreateView(context, params, EventChannel(id))
        addView(view)
        val pipListener = when (nativeView) {
            is LivePlayerNativeView -> LivePlayerManager.createContainer(host, nativeView.livePlayer, view, pageCore)?.let { LivePlayerPipListener(it) }
            is LivePusherNativeView -> LivePusherManager.createContainer(host, nativeView.livePusher, view, pageCore)?.let { LivePusherPipListener(it) }
            else -> null
        }
        pipListener?.let { pageCore.addPageNavigationListener(it) }
        shown[id] = Shown(type, nativeView, view, pipListener)
    }

    fun remove(nativeViewId: String) {
        val it = shown.remove(nativeViewId) ?: return
        it.pipListener?.let { listener -> pageCore.removePageNavigationListener(listener) }
        when (it.type) {
            LIVE_PLAYER -> LivePlayerManager.removeContainer(nativeViewId)
            LIVE_PUSHER -> LivePusherManager.removeContainer(nativeViewId)
        }
        it.nativeView.onDestroyView(context, nativeViewId, it.view)
        removeView(it.view)
    }

    fun removeAll() {
        shown.keys.toList().forEach { remove(it) }
    }

    /**
     * Runs the task {nativeViewId, eventName, data} on the shown native view of that id (of [type]
     * when given); the view answers through [callback]. No such view: the task fails.
     */
    fun invokeTask(params: String, callback: ICallback?, type: String? = null) {
        val json = JSONObject(params)
        val target = shown[json.optString("nativeViewId")]?.takeIf { type == null || it.type == type }
        if (target == null) {
            callback?.onFail()
            return
        }
        val task = gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        val answer = if (callback == null) EmptyNativeCallback() else JsonCallbackWrapper(callback)
        target.nativeView.onInvokeNativeViewTask(context, task, target.view, answer)
    }

    /** A native view's events, to the page with the view's id. */
    private inner class EventChannel(private val nativeViewId: String) : INativeView.EventChannel {
        override fun send(event: String, params: Map<String, Any>) {
            val data = JSONObject(params).put("nativeViewId", nativeViewId)
            pageCore.publishEvent(event, data.toString())
        }
    }

    companion object {
        const val LIVE_PLAYER = "live-player"
        const val LIVE_PUSHER = "live-pusher"
        const val CAMERA = "camera"
    }
}
