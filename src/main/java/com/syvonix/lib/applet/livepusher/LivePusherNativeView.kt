/*
 * Hosts a live-pushing view inside a native-view container by delegating to an ILivePusher class
 * named in the host's component map. onCreateView must run first: it creates the pusher, builds
 * the view and stores the event handler that later tasks use. onUpdateView and onDestroyView
 * forward to the same pusher. Pusher events go back to the page as named messages on the event
 * channel, and page-side task names are routed to matching handler methods.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePusherNativeView(private val host: Host) : INativeView {

    /** The host's pusher; null while no class is configured. */
    var livePusher: ILivePusher? = null
        private set
    /**
     * Reassigned on every onCreateView, so tasks reach the handler bound to the most recently
     * created view; it is set to null there when no pusher exists.
     */
    private var eventHandler: ILivePusher.EventHandler? = null

    /**
     * Turns each pusher callback into a channel message named live_pusher_ plus the lowercased
     * event. Callbacks without data send an empty map, and the others pass their params map as is.
     */
    private class EventChannelCallback(private val channel: INativeView.EventChannel) : ILivePusher.Callback {

        override fun onBgmComplete() {
            channel.send("live_pusher_bgmcomplete", emptyMap<String, Any>())
        }

        override fun onBgmProgress(params: Map<String, Any>) {
            channel.send("live_pusher_bgmprogress", params)
        }

        override fun onBgmStart() {
            channel.send("live_pusher_bgmstart", emptyMap<String, Any>())
        }

        override fun onStateChange(params: Map<String, Any>) {
            channel.send("live_pusher_statechange", params)
        }

        override fun onError(params: Map<String, Any>) {
            channel.send("live_pusher_error", params)
        }

        override fun onNetStatus(params: Map<String, Any>) {
            channel.send("live_pusher_netstatus", params)
        }

        override fun onAudioVolumeNotify(params: Map<String, Any>) {
            channel.send("live_pusher_audiovolumenotify", params)
        }
    }

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // Reads the class name stored under the live-pusher key. Without a component map or that
        // key, the block yields null and any pusher from an earlier call is kept. Exceptions from
        // Class.forName or the ILivePusher casts propagate to the caller.
        val customComponent = host.componentMap?.get("live-pusher")?.let {
            val clazz = Class.forName(it)
            var ins: ILivePusher? = null
            try {
                // A constructor taking Host is preferred. Only a missing one falls through to the
                // no-argument constructor; an exception it throws propagates.
                ins = clazz.getConstructor(Host::class.java).newInstance(host) as ILivePusher
            } catch (e: NoSuchMethodException) {
                // falls back to the no-argument constructor below
            }
            if (ins == null) {
                // Reached only when there is no Host constructor, so the class then needs an
                // accessible no-argument constructor.
                ins = clazz.newInstance() as ILivePusher
            }
            return@let ins
        }
        if (customComponent != null) {
            livePusher = customComponent
        }
        val localPusher = livePusher
        if (localPusher != null) {
            // Round-trips the raw params map through JSON so Gson maps its keys onto
            // LivePusherParams fields by name.
            val livePusherParams = gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
            val livePusherView = localPusher.onCreateLivePusher(context, livePusherParams, params, EventChannelCallback(eventChannel))
            // A null view from the pusher is not fatal: control falls through to the placeholder
            // below, which still gets an event handler.
            if (livePusherView != null) {
                eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, livePusherView)
                return livePusherView
            }
        }
        // Reached when there is no pusher or it returned no view; the placeholder is needed
        // because this method must return a non-null View.
        val view = View(context)
        eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        val localPusher = livePusher
        if (localPusher != null) {
            val paramsData = params.params
            // A null or empty params map is passed on as null instead of a LivePusherParams with
            // every field unset, so {} gives null rather than an empty object.
            val livePusherParams = if (paramsData == null || paramsData.isEmpty()) {
                null
            } else {
                gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
            }
            localPusher.onUpdateLivePusher(context, livePusherParams, params, view)
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        // Does nothing when no pusher has been set.
        livePusher?.onDestroyLivePusher(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Fifteen task names are matched. For an unknown name or a null handler, the method
        // returns without ever invoking callback. nativeView is not used here, because the handler
        // was bound to its view in onCreateView.
        when (invokeNativeViewTaskParams.eventName) {
            "livePusherStart" -> {
                eventHandler?.livePusherStart(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStop" -> {
                eventHandler?.livePusherStop(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherPause" -> {
                eventHandler?.livePusherPause(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherResume" -> {
                eventHandler?.livePusherResume(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSwitchCamera" -> {
                eventHandler?.livePusherSwitchCamera(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSnapshot" -> {
                eventHandler?.livePusherSnapshot(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStartPreview" -> {
                eventHandler?.livePusherStartPreview(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStopPreview" -> {
                eventHandler?.livePusherStopPreview(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherToggleTorch" -> {
                eventHandler?.livePusherToggleTorch(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherPlayBGM" -> {
                eventHandler?.livePusherPlayBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStopBGM" -> {
                eventHandler?.livePusherStopBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherPauseBGM" -> {
                eventHandler?.livePusherPauseBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherResumeBGM" -> {
                eventHandler?.livePusherResumeBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSetBGMVolume" -> {
                eventHandler?.livePusherSetBGMVolume(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSetMICVolume" -> {
                eventHandler?.livePusherSetMICVolume(invokeNativeViewTaskParams.data, callback)
            }
        }
    }

    companion object {

    }
}
