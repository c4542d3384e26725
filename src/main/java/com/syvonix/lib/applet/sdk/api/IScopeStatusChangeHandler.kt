/*
 * Notifies a configurable handler when an applet's scope permission status changes. Inside the
 * applet process, the handler class name comes from the config of the current FinAppHomeActivity's
 * host. Outside it, the name comes from the client's global config. The class is then instantiated
 * by reflection.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 小程序scope权限变化控制的接口
 */
interface IScopeStatusChangeHandler {

    fun onScopeStatusChange(context: Context?,
                            appId: String?,
                            scope: String?,
                            status: AppletScopeBean.Status?)

    companion object {

        private const val TAG = "IScopeStatusChangeHandler"

        // Creates a new instance on every call, so no state carries between notifications. Returns
        // null when no class name is configured, when the current activity is not a
        // FinAppHomeActivity, or when creation fails.
        internal fun getInstance(context: Context): IScopeStatusChangeHandler? {
            val scopeStatusChangeHandlerClass = if (FinAppClient.isFinAppProcess(context)) {
                val activity = FinAppProcessClient.getAppletProcessActivity()
                if (activity is FinAppHomeActivity) {
                    activity.getHost()?.finAppConfig?.scopeStatusChangeHandlerClass
                } else {
                    null
                }
            } else {
                FinAppClient.finAppConfig?.scopeStatusChangeHandlerClass
            }
            if (scopeStatusChangeHandlerClass != null) {
                return try {
                    Class.forName(scopeStatusChangeHandlerClass).newInstance() as IScopeStatusChangeHandler
                } catch (e: Exception) {
                    // Failures are logged under TAG instead of thrown, so callers only need a null
                    // check.
                    FLog.e(TAG, null, e)
                    null
                }
            }
            return null
        }
    }
}
