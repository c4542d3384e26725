/*
 * Runnable that turns fullscreen off on a page. The HostView must be an AppPage, or the cast
 * throws.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.page.HostView

internal class PageExitFullscreenRunnable(
    private val view: HostView
) : Runnable {

    override fun run() {
        (view as AppPage).setFullscreen(false, false)
    }

}
