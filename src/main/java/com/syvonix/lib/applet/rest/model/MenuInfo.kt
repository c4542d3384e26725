package com.syvonix.lib.applet.rest.model

/**
 * Custom "more" menu items of an applet; darkImage is used in dark theme.
 */
data class MenuInfo(
    val list: List<Item?>?
) {
    data class Item(
        val image: String?,
        val darkImage: String?
    )
}
