package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A live pusher the host supplies (its class is named in the host's component map) for the
 * "live-pusher" native view.
 */
interface ILivePusher {

    /**
     * The parameters the pusher was last created or updated with.
     */
    val livePusherParams: LivePusherParams?

    /**
     * The native view parameters the pusher was last created or updated with.
     */
    val showNativeViewParams: ShowNativeViewParams

    /**
     * Events of the pusher, sent on to the page.
     */
    interface Callback {
        fun onBgmComplete()

        fun onBgmProgress(params: Map<String, Any>)

        fun onBgmStart()

        fun onStateChange(params: Map<String, Any>)

        fun onError(params: Map<String, Any>)

        fun onNetStatus(params: Map<String, Any>)

        fun onAudioVolumeNotify(params: Map<String, Any>)
    }

    /**
     * Runs the page's live pusher tasks on the pusher's view.
     */
    interface EventHandler {
        fun livePusherStart(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStop(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPause(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherResume(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSwitchCamera(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSnapshot(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStartPreview(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStopPreview(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherToggleTorch(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPlayBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStopBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPauseBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherResumeBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSetBGMVolume(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSetMICVolume(data: Map<String, Any>?, callback: INativeView.ICallback)
    }

    /**
     * Returns the pusher's view, or null to let the SDK put a blank view in its place.
     */
    fun onCreateLivePusher(
        context: Context,
        livePusherParams: LivePusherParams,
        showNativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    /**
     * livePusherParams is null when the page sent no parameters.
     */
    fun onUpdateLivePusher(
        context: Context,
        livePusherParams: LivePusherParams?,
        showNativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)
}
