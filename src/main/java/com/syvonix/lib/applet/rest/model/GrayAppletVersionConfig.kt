package com.syvonix.lib.applet.rest.model

/**
 * One host-supplied condition for choosing an applet's gray version.
 */
data class GrayAppletVersionConfig(
    var key: String,
    var value: Any?
)
