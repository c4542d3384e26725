package com.syvonix.lib.applet.page.components.embed

import com.syvonix.lib.applet.embedded.EmbeddedManager

/**
 * The page events of same-layer widgets, under the names the widget clients use.
 */
object EmbeddedWidgetEvents {
    fun eventName(viewId: String): String = EmbeddedManager.viewEventName(viewId)
}
