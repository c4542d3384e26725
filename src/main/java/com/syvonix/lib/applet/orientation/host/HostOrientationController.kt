/*
 * Adaptive-layout observer that follows page orientation settings and reapplies padding after each
 * change. On creation it hands itself to host.dispatchDelayedCheck and requests full-user
 * orientation, directly in float mode 2 and otherwise through
 * FinAppHomeActivity.requestOrientation, so the activity must be that type.
 */
package com.syvonix.lib.applet.orientation.host

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.orientation.AdaptiveLayoutObserver
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host

class HostOrientationController internal constructor(host: AppHost) :
    AdaptiveLayoutObserver(host.activity), Host.OrientationListener {

    private val host: AppHost = host

    override fun onPageOrientationChanged(orientation: String?, appPage: AppPage) {
        if (isFloatMode2()) {
            // 小窗模式2下的小程序横竖屏不会跟随页面配置改变
            return
        }
        // A null orientation falls back to portrait.
        setOrientationMode(orientation ?: "portrait")
        applyPadding()
    }

    override fun onCreate() {
        host.dispatchDelayedCheck(this)
        if (isFloatMode2()) {
            getActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            (getActivity() as FinAppHomeActivity).requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        }
    }
}
