package com.syvonix.lib.applet.sdk.model

/**
 * Store answer to parsing a WeChat QR code into an applet: the applet and the page and query to
 * open it at.
 */
data class ParsedAppletInfo(
    val appId: String,
    val path: String,
    val query: String
)
