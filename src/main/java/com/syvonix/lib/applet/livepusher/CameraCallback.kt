/*
 * Relays camera callbacks to the page as named events on the event channel, passing each parameter
 * map through as given.
 */
package com.syvonix.lib.applet.livepusher

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView

class CameraCallback(private val eventChannel: INativeView.EventChannel) : ICamera.Callback {

    /**
     * Errors and stops carry no data, so an empty map is sent.
     */
    override fun onError() {
        eventChannel.send("camera_error", emptyMap())
    }

    override fun onInitDone(params: Map<String, Any>) {
        eventChannel.send("camera_initdone", params)
    }

    override fun onScanCode(params: Map<String, Any>) {
        eventChannel.send("camera_scancode", params)
    }

    override fun onStop() {
        eventChannel.send("camera_stop", emptyMap())
    }
}
