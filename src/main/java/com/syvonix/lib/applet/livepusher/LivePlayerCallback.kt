/*
 * Relays live player callbacks to the page as events whose names carry a live_player_ prefix, one
 * event name per callback, passing each parameter map through as given.
 */
package com.syvonix.lib.applet.livepusher

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView

class LivePlayerCallback(private val eventChannel: INativeView.EventChannel) : ILivePlayer.Callback {

    override fun onStateChange(params: Map<String, Any>) {
        eventChannel.send("live_player_statechange", params)
    }

    override fun onFullScreenChange(params: Map<String, Any>) {
        eventChannel.send("live_player_fullscreenchange", params)
    }

    override fun onNetStatus(params: Map<String, Any>) {
        eventChannel.send("live_player_netstatus", params)
    }

    override fun onAudioVolumeNotify(params: Map<String, Any>) {
        eventChannel.send("live_player_audiovolumenotify", params)
    }

    /**
     * Picture-in-picture enter and leave carry no parameters, so they send an empty map.
     */
    override fun onEnterPictureInPicture() {
        eventChannel.send("live_player_enterpictureinpicture", emptyMap())
    }

    override fun onLeavePictureInPicture() {
        eventChannel.send("live_player_leavepictureinpicture", emptyMap())
    }

    override fun onObjectFit(params: Map<String, Any>) {
        eventChannel.send("live_player_objectfit", params)
    }
}
