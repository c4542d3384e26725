package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.main.host.Host

/**
 * The service side of a game applet: game events reach the game's script through the host's
 * service JS bridge.
 */
class GameService(private val host: Host) {

    fun sendEvent(event: String, params: String) {
        host.sendToServiceJSBridge(event, params)
    }
}
