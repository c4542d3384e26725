package com.syvonix.lib.applet.page.view.moremenu

/**
 * A host-registered item of the capsule's more menu: shown with its title and icon (a drawable
 * resource, or an image URL), and reported by id when clicked. An ON_MINI_PROGRAM item first asks
 * the applet's JS for the data it shares, a COMMON one is reported straight away.
 */
data class MoreMenuItem @JvmOverloads constructor(
    val id: String,
    val title: String,
    val icon: Int = 0,
    val image: String? = null,
    val type: MoreMenuType = MoreMenuType.COMMON
)

enum class MoreMenuType {
    COMMON,
    ON_MINI_PROGRAM
}
