package com.syvonix.lib.applet.modules.report.model

/**
 * Path and URL of the page an event happened on.
 */
data class PageEventInfo(
    val path: String,
    val url: String
)
