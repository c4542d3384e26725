package com.syvonix.lib.applet.sdk.model

/**
 * Search of the applets of one store by text.
 */
data class SearchAppletRequest(
    val apiServer: String,
    val text: String
)
