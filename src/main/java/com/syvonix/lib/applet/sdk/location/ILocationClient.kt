package com.syvonix.lib.applet.sdk.location

/** A location client as the applet screen drives it: started, paused with the screen, destroyed. */
interface ILocationClient {

    /** Whether the client keeps locating while the applet screen is in the background. */
    val allowBackground: Boolean

    /** Whether the client is registered with a provider now. */
    val isStarted: Boolean

    fun startLocation()

    fun stopLocation()

    /** Stops a client that may not run in the background; resume starts it again. */
    fun pause()

    /** Starts again a client stopped by pause; true when it did. */
    fun resume(): Boolean

    fun destroy()
}
