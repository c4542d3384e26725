package com.syvonix.lib.applet.page.components.embed

/**
 * The page events of same-layer widgets.
 */
object EmbeddedWidgetEvents {
    /**
     * The event that tells the page a same-layer widget's view id, once its native side is set up.
     */
    fun eventName(viewId: String): String = "onTongcengWidgetCreate_$viewId"
}
