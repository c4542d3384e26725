/*
 * Callbacks for a page opening and closing. The default close handling routes navigateBack and
 * navigateTo closes to their matching callbacks.
 */
package com.syvonix.lib.applet.page

interface PageNavigationListener {
    fun onOpen(openType: String) = PageNavigationListenerDefaults.onOpen(this, openType)
    fun onClose(closeType: String) = PageNavigationListenerDefaults.onClose(this, closeType)

    fun onNavigateTo() = PageNavigationListenerDefaults.onNavigateToDefault(this)

    fun onNavigateBack() = PageNavigationListenerDefaults.onNavigateBackDefault(this)
}
