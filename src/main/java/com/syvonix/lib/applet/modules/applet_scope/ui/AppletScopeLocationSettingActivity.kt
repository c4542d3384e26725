/*
 * Reuses the single-scope manage screen for location. Its three radio options show one status
 * combined from both location scopes, and each choice is stored as a decision for both of them.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * 位置权限设置：while using, while using and in the background, or never; stored as the two
 * location scopes.
 */
class AppletScopeLocationSettingActivity : AppletScopeManageActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context, appId: String) {
            context.startActivity(
                Intent(context, AppletScopeLocationSettingActivity::class.java)
                    .putExtra(EXTRA_APP_ID, appId)
            )
        }
    }

    /**
     * The title shows this foreground location scope's name. getStatusText labels ALLOW on it with
     * the always-location text.
     */
    override val scope: String = AppletScopeBean.SCOPE_USER_LOCATION

    override val options: List<AppletScopeBean.Status> = listOf(
        AppletScopeBean.Status.ALLOW_WHEN_USING,
        AppletScopeBean.Status.ALLOW,
        AppletScopeBean.Status.DISALLOW
    )

    override fun getCurrentStatus(): AppletScopeBean.Status {
        return AppletScopeBean.getCombineLocationScopeStatus(scopeManager.getAppletScopeList(false))
    }

    override fun saveStatus(status: AppletScopeBean.Status) {
        // Only ALLOW grants background location. For example, ALLOW_WHEN_USING stores the
        // foreground scope as ALLOW_WHEN_USING and the background scope as DISALLOW, and
        // getCombineLocationScopeStatus reads that pair back as ALLOW_WHEN_USING.
        val background = if (status == AppletScopeBean.Status.ALLOW) {
            AppletScopeBean.Status.ALLOW
        } else {
            AppletScopeBean.Status.DISALLOW
        }
        scopeManager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, status))
        scopeManager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND, background))
    }
}
