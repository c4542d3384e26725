/*
 * Static default bodies for PageNavigationListener that Java can call too; only onClose does any
 * work.
 */
package com.syvonix.lib.applet.page

object PageNavigationListenerDefaults {
    @JvmStatic
    fun onOpen(listener: PageNavigationListener, openType: String) {

    }
    /**
     * Any other close type is ignored. Because the routing calls back into the listener,
     * overriding onNavigateBack or onNavigateTo changes what a matching close does.
     */
    @JvmStatic
    fun onClose(listener: PageNavigationListener, closeType: String) {
        // Forwards the close type to the matching navigation callback.
        when (closeType) {
            "navigateBack" -> listener.onNavigateBack()
            "navigateTo" -> listener.onNavigateTo()
        }
    }

    @JvmStatic
    fun onNavigateToDefault(listener: PageNavigationListener) {

    }

    @JvmStatic
    fun onNavigateBackDefault(listener: PageNavigationListener) {

    }
}
