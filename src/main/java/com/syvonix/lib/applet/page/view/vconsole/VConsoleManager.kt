package com.syvonix.lib.applet.page.view.vconsole

import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host

/** Puts one VConsoleView over the pages of a host, the first time the applet asks for it. */
class VConsoleManager(private val host: Host) {

    var view: VConsoleView? = null
        private set

    fun initialize() {
        if (view != null) {
            return
        }
        view = VConsoleView(host.activity).also {
            host.hostView.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }
}
