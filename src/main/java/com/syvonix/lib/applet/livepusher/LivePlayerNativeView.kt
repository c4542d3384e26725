/*
 * Hosts a live player in a native view slot. onCreateView creates the ILivePlayer class the host
 * configures, preferring a constructor that takes the Host, then gets the player's view and event
 * handler. The player and handler stored there serve later update, destroy and task calls, which
 * do nothing until a player exists. View parameters become LivePlayerParams through a JSON round
 * trip.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePlayerNativeView(private val host: Host) : INativeView {

    /** The host's player; null while no class is configured. */
    var livePlayer: ILivePlayer? = null
        /**
         * Only onCreateView assigns it. If the host maps no class, a player set by an earlier
         * creation is kept.
         */
        private set
    /**
     * Replaced on each onCreateView; it is null when no player exists, and then every task is
     * dropped.
     */
    private var eventHandler: ILivePlayer.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        host.componentMap?.get("live-player")?.let { className ->
            val clazz = Class.forName(className)
            // Prefer a constructor taking the Host, fall back to the no-arg one
            livePlayer = try {
                // Only a missing Host constructor leads to the no-arg constructor; an exception
                // thrown while constructing propagates.
                clazz.getConstructor(Host::class.java).newInstance(host) as ILivePlayer
            } catch (e: NoSuchMethodException) {
                // Null sends the elvis below to the no-arg constructor.
                null
            } ?: clazz.newInstance() as ILivePlayer
        }
        // A missing player, or a null view from it, yields a bare View placeholder; the handler is
        // still requested for whichever view is returned.
        return livePlayer?.onCreateLivePlayer(context, gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java), params, LivePlayerCallback(eventChannel))?.also {
            eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, it)
        } ?: View(context).also {
            eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, it)
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // Null or empty params reach the player as null instead of being parsed.
        livePlayer?.onUpdateLivePlayer(context, if (params.params.isNullOrEmpty()) null else gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java), params, view)
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.onDestroyLivePlayer(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Event names match case-sensitively and use mixed spellings, for example liveplayerPause
        // beside livePlayerMute; any other name is ignored without calling back.
        when (invokeNativeViewTaskParams.eventName) {
            "livePlayerExitFullScreen" -> eventHandler?.livePlayerExitFullScreen(invokeNativeViewTaskParams.data, callback)
            "liveplayerRequestFullScreen" -> eventHandler?.liveplayerRequestFullScreen(invokeNativeViewTaskParams.data, callback)
            "livePlayerExitPictureInPicture" -> eventHandler?.livePlayerExitPictureInPicture(invokeNativeViewTaskParams.data, callback)
            "liveplayerPause" -> eventHandler?.liveplayerPause(invokeNativeViewTaskParams.data, callback)
            "livePlayerMute" -> eventHandler?.livePlayerMute(invokeNativeViewTaskParams.data, callback)
            "liveplayerResume" -> eventHandler?.liveplayerResume(invokeNativeViewTaskParams.data, callback)
            "liveplayerSnapshot" -> eventHandler?.liveplayerSnapshot(invokeNativeViewTaskParams.data, callback)
            "livePlayerPlay" -> eventHandler?.livePlayerPlay(invokeNativeViewTaskParams.data, callback)
            "liveplayerStop" -> eventHandler?.liveplayerStop(invokeNativeViewTaskParams.data, callback)
        }
    }
}
