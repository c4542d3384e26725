/*
 * Applies the configured commonUISupportOrientation to the SDK's own activities. Inside the applet
 * process the value comes from FinAppEnv's config, elsewhere from FinAppClient's config, with -3
 * when that config is absent. configIfSupported filters to a fixed set of activity types before
 * handing off to configOrientation, which writes the value only when one is set.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.feedback.BaseFeedBackActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity

object OrientationUtil {

    @JvmStatic
    fun configOrientation(activity: BaseActivity) {
        // 未配置时为 -3，只有大于 -2 的值才会设置到 Activity 上
        val orientation = if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig.uiConfig.commonUISupportOrientation
        } else {
            FinAppClient.finAppConfig?.uiConfig?.commonUISupportOrientation ?: -3
        }
        // Values of -2 and below are skipped, so an unset -3 leaves the activity's
        // requestedOrientation as it was, while 1 or -1 is applied.
        if (orientation > -2) {
            activity.requestedOrientation = orientation
        }
    }

    fun configIfSupported(activity: BaseActivity) {
        if (shouldConfig(activity)) {
            configOrientation(activity)
        }
    }

    /**
     * This is the same activity list as ThemeModeUtil.shouldConfig; adding a screen to one list
     * does not add it to the other.
     */
    private fun shouldConfig(activity: BaseActivity): Boolean {
        return activity is AboutAppletActivity ||
                activity is BaseFeedBackActivity ||
                activity is AppletScopeLocationSettingActivity ||
                activity is AppletScopeSettingActivity ||
                activity is AppletScopeManageActivity ||
                activity is FinAppletTypeInfoActivity ||
                activity is WebViewActivity ||
                activity is MediaViewerActivity
    }

}
