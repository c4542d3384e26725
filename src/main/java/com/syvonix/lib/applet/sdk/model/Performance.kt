package com.syvonix.lib.applet.sdk.model

/**
 * One performance trace entry (type and name of the traced event, when it started, and for page
 * events the page path, id and target).
 */
data class Performance(
    val type: String,
    val name: String,
    val startTime: Long = 0,
    val path: String? = null,
    val pageId: Int? = null,
    val target: String? = null
)
