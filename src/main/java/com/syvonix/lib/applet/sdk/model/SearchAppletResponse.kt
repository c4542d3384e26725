package com.syvonix.lib.applet.sdk.model

/**
 * Store answer to an applet search: the applets whose name or description holds the text.
 */
data class SearchAppletResponse(
    val list: List<SearchAppletInfo>,
    val total: Int
)

/** One applet found by a search. */
data class SearchAppletInfo(
    val appId: String,
    val name: String,
    val logo: String,
    val desc: String
)
