/*
 * Base for APIs that show a scope dialog over the current applet's activity and persist the scope
 * choices made in it. The current applet id is read from the process-side or main-side API
 * manager, depending on whether the context runs in the applet process, and it keys both the
 * activity lookup and the AppletScopeManager. checkScope must run first: it creates the dialog
 * that dismiss later saves from and closes.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "ScopeApi"
    }

    private var dialog: AppletScopeCustomDialog? = null
    /**
     * Resolved once, on first use; a null current id becomes an empty string, which the later
     * lookups receive unchanged.
     */
    private val appId by lazy {
        if (FinAppClient.isFinAppProcess(context)) {
            FinAppProcessClient.appletProcessApiManager.currentAppletId
        } else {
            FinAppClient.appletApiManager.currentAppletId
        }.orEmpty()
    }

    private val activity by lazy {
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
    }

    private val scopeManager by lazy {
        AppletScopeManager(context, appId)
    }

    val finAppInfo by lazy {
        FinAppEnv.finContext?.finAppInfo
    }

    fun checkScope(view: View) {
        activity?.let {
            // Closes any earlier dialog so that only the newest one stays referenced.
            dialog?.dismiss()
            dialog = AppletScopeCustomDialog(it.getDialogContext(), view)
            dialog?.show()
        } ?: run {
            FLog.w(TAG, "activity is null")
        }
    }

    fun dismiss(list: List<AppletScopeBean>) {
        dialog?.let {
            if (it.isShowing) {
                list.forEach { bean ->
                    FLog.i(TAG, "update ${bean.scope}, status: ${bean.status}")
                    // Scopes in INTERNAL_SCOPE_LIST are logged but not saved.
                    if (!AppletScopeBean.INTERNAL_SCOPE_LIST.contains(bean.scope)) {
                        scopeManager.updateAppletScope(bean)
                    }
                }
                it.dismiss()
                // Returning here skips the warning, which logs only when no dialog exists or it is
                // already hidden.
                return
            }
        }
        FLog.w(TAG, "dismiss when dialog is not showing")
    }

}
