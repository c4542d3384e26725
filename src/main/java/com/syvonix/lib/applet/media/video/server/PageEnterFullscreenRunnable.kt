/*
 * Switches the hosting page into fullscreen when run, casting its host view to AppPage.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.page.HostView

internal class PageEnterFullscreenRunnable(private val hostView: HostView?) : Runnable {
    override fun run() {
        (hostView as AppPage).updateFullscreen(true, true)
    }
}
