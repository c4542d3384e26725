/*
 * Holds the player holder and controller client shared by one video's embedded clients, and tells
 * a listener when a controller is set.
 */
package com.syvonix.lib.applet.embedded.player

class VideoEmbeddedClients {

    private var listener: ControllerListener? = null

    fun setListener(listener: ControllerListener?) {
        this.listener = listener
    }

    interface ControllerListener {
        fun onControllerChanged(controller: VideoControllerEmbeddedClient)
    }

    private var playerHolder: VideoPlayerHolder? = null
    private var controller: VideoControllerEmbeddedClient? = null

    fun setPlayerHolder(playerHolder: VideoPlayerHolder?) {
        this.playerHolder = playerHolder
    }

    fun getPlayerHolder(): VideoPlayerHolder? {
        return this.playerHolder
    }

    fun getController(): VideoControllerEmbeddedClient? {
        return this.controller
    }

    fun setController(controller: VideoControllerEmbeddedClient?) {
        // The listener runs before the field is assigned, so getController() inside the callback
        // still returns the previous controller; clearing with null notifies nobody.
        if (controller != null) {
            listener?.onControllerChanged(controller)
        }
        this.controller = controller
    }

}
