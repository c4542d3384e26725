package com.syvonix.lib.applet.page.view.debug.vconsole

import android.app.Activity
import com.syvonix.lib.applet.main.host.Host

object VConsoleUtils {

    /**
     * Whether the applet's console runs on its own, outside the pages: only in debug mode, and
     * only while the applet screen is there.
     */
    @JvmStatic
    fun isStandalone(activity: Activity?, host: Host): Boolean {
        return activity != null && !activity.isFinishing && host.finAppConfig.isDebugMode
    }
}
