package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A live player the host supplies (its class is named in the host's component map) for the
 * "live-player" native view.
 */
interface ILivePlayer {

    /**
     * The native view parameters the player was last created or updated with.
     */
    val showNativeViewParams: ShowNativeViewParams

    /**
     * Events of the player, sent on to the page.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any>)

        fun onFullScreenChange(params: Map<String, Any>)

        fun onNetStatus(params: Map<String, Any>)

        fun onAudioVolumeNotify(params: Map<String, Any>)

        fun onEnterPictureInPicture()

        fun onLeavePictureInPicture()

        fun onObjectFit(params: Map<String, Any>)
    }

    /**
     * Runs the page's live player tasks on the player's view.
     */
    interface EventHandler {
        fun livePlayerExitFullScreen(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerRequestFullScreen(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerExitPictureInPicture(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerPause(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerMute(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerResume(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerSnapshot(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerPlay(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerStop(data: Map<String, Any>?, callback: INativeView.ICallback)
    }

    /**
     * Returns the player's view, or null to let the SDK put a blank view in its place.
     */
    fun onCreateLivePlayer(
        context: Context,
        livePlayerParams: LivePlayerParams,
        showNativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    /**
     * livePlayerParams is null when the page sent no parameters.
     */
    fun onUpdateLivePlayer(
        context: Context,
        livePlayerParams: LivePlayerParams?,
        showNativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)
}
