package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

interface LocationCallback {

    fun onLocationResult(location: Location)

    /** The client registered with a provider and waits for fixes. */
    fun onStartLocation()

    /** No fix can be had; the message is null when there is nothing more to say. */
    fun onFailure(message: String? = null)
}
