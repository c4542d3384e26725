package com.syvonix.lib.applet.sdk.model

/**
 * Display status of a bound applet; the server's displayStatus number is the ordinal.
 */
enum class AppletStatus {
    LISTED
}
