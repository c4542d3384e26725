package com.syvonix.lib.applet.model

/**
 * One JS API call: the API name, its JSON parameters and, for asynchronous calls, the id of the
 * callback to answer.
 */
data class Event(
    val name: String?,
    val params: String?,
    val callbackId: String? = null
)
