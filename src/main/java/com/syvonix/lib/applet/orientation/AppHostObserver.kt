/*
 * Observer bound to an AppHost's activity that also receives page orientation changes, which it
 * ignores by default. On create it passes itself to the host's dispatchDelayedCheck.
 */
package com.syvonix.lib.applet.orientation

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.AppPage

open class AppHostObserver(private val appHost: AppHost) :
    ActivityObserver(appHost.activity), Host.OrientationListener {

    override fun onCreate() {
        appHost.dispatchDelayedCheck(this)
    }

    override fun onPageOrientationChanged(orientation: String?, appPage: AppPage) {
    }
}
