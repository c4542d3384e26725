/*
 * Builds and shows a non-cancelable AlertDialog for one scope request and turns the user's choice
 * into a stored status. show assembles the title and description, an optional host view and, for
 * location, a background checkbox. The buttons and the handler's allow and deny invokers all end
 * in onResult. onResult saves the status through the scope manager and then reports to the
 * callback. setRequestCallback has to be called before show, or the answer is stored but no one is
 * told.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.widget.CheckBox
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import org.json.JSONObject

/**
 * 单个权限的授权弹窗。The answer is stored through the scope manager and then passed to the
 * request callback. The host's ScopeDialogCustomHandler (FinAppConfig.scopeDialogCustomHandlerClass)
 * may hide parts of it, add its own view and answer through allow/deny.
 */
class AppletScopeDialogHelper(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    private val finAppConfig: FinAppConfig,
    private val scopeManager: AppletScopeManager,
    private val scopeBean: AppletScopeBean
) {

    /**
     * Stays null until setRequestCallback is called. A result is then still stored, but nobody
     * hears it.
     */
    private var requestCallback: AppletScopeRequestCallback? = null

    fun setRequestCallback(callback: AppletScopeRequestCallback) {
        requestCallback = callback
    }

    fun getScopeString(): String = scopeBean.scope

    fun show() {
        // Refused before asking (no description under authDescStrategy 2).
        if (scopeBean.status == AppletScopeBean.Status.DISALLOW) {
            // Nothing is stored here; the status was already DISALLOW.
            requestCallback?.allow(false)
            return
        }
        // A null handler means every part of the default dialog is shown.
        val handler = ScopeDialogCustomHandler.getInstance(finAppConfig.scopeDialogCustomHandlerClass)
        // The dialog cannot be cancelled, so it closes only through the buttons or the handler's
        // invokers, and each of these reports a result.
        val builder = AlertDialog.Builder(activity).setCancelable(false)

        if (handler == null || !handler.isHideTitleAndDescription(activity, finAppInfo, scopeBean)) {
            val appTitle = finAppInfo.appTitle.orEmpty()
            builder.setTitle(activity.getString(R.string.fin_applet_scope_dialog_title, appTitle))
            builder.setMessage(getScopeDescription())
        }

        // The host's view is added before the checkbox, so it appears above it.
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        handler?.onCustomView(activity, finAppInfo, scopeBean)?.let { content.addView(it) }
        // Foreground location may also be allowed in the background.
        var backgroundOption: CheckBox? = null
        if (scopeBean.scope == AppletScopeBean.SCOPE_USER_LOCATION &&
            (handler == null || !handler.isHideLocationScopeOption(activity, finAppInfo, scopeBean))
        ) {
            backgroundOption = CheckBox(activity).apply {
                setText(R.string.fin_applet_scope_location_background_option)
            }
            content.addView(backgroundOption)
        }
        // The view is set only when something was added, so an empty layout adds no blank space.
        if (content.childCount > 0) {
            builder.setView(content)
        }

        // Declared before the lambdas that dismiss the dialog, and assigned by create below.
        lateinit var dialog: AlertDialog
        // A handler may pass its own status. Null lets the dialog decide: for location, a checked
        // box gives ALLOW, and an unchecked or hidden box gives ALLOW_WHEN_USING. Any other scope
        // gives ALLOW.
        val allowWith: (AppletScopeBean.Status?) -> Unit = { status ->
            dialog.dismiss()
            val allowStatus = status ?: if (scopeBean.scope == AppletScopeBean.SCOPE_USER_LOCATION) {
                if (backgroundOption?.isChecked == true) AppletScopeBean.Status.ALLOW
                else AppletScopeBean.Status.ALLOW_WHEN_USING
            } else {
                AppletScopeBean.Status.ALLOW
            }
            onResult(allowStatus)
        }
        val deny: () -> Unit = {
            dialog.dismiss()
            onResult(AppletScopeBean.Status.DISALLOW)
        }
        // With the buttons hidden, only the handler's invokers can answer, because the dialog
        // cannot be cancelled.
        if (handler == null || !handler.isHideButton(activity, finAppInfo, scopeBean)) {
            builder.setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> allowWith(null) }
            builder.setNegativeButton(R.string.fin_applet_scope_disallow) { _, _ -> deny() }
        }
        // Set on every show, so the invokers always answer the most recent dialog.
        handler?.allowInvoker = allowWith
        handler?.denyInvoker = deny
        dialog = builder.create()
        dialog.show()
    }

    private fun onResult(status: AppletScopeBean.Status) {
        // The status is stored before the callback runs, so code inside the callback already reads
        // the new status.
        scopeBean.status = status
        scopeManager.updateAppletScope(scopeBean)
        // Allowing location also in the background allows the background scope.
        if (scopeBean.scope == AppletScopeBean.SCOPE_USER_LOCATION && status == AppletScopeBean.Status.ALLOW) {
            scopeManager.updateAppletScope(
                AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND, AppletScopeBean.Status.ALLOW)
            )
        }
        // Reports the bean's own verdict on the status just stored.
        requestCallback?.allow(scopeBean.isAllow())
    }

    /**
     * What the scope gives access to, with the applet's own purpose from app.json
     * "permission.<scope>.desc" when it has one.
     */
    private fun getScopeDescription(): String {
        val name = getScopeName(activity, scopeBean.scope)
        // Malformed app.json throws here, and the description falls back to the scope name alone.
        val desc = try {
            finAppInfo.appJson?.let {
                // org.json's optString returns an empty string when desc is missing, so the empty
                // check below covers that case. For example, name "Camera" with desc "Scan codes"
                // gives "Camera\nScan codes".
                JSONObject(it).optJSONObject("permission")?.optJSONObject(scopeBean.scope)?.optString("desc")
            }
        } catch (e: Exception) {
            null
        }
        return if (desc.isNullOrEmpty()) name else "$name\n$desc"
    }

    companion object {
        /**
         * The display name of a scope; a scope the SDK does not know shows its own name.
         */
        @JvmStatic
        fun getScopeName(context: Context, scope: String): String {
            // The else branch returns from the function, so an unknown scope such as "scope.foo"
            // is shown as "scope.foo".
            val resId = when (scope) {
                "scope.userInfo" -> R.string.fin_applet_scope_user_info
                AppletScopeBean.SCOPE_USER_LOCATION -> R.string.fin_applet_scope_user_location
                AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND -> R.string.fin_applet_scope_user_location_background
                "scope.record" -> R.string.fin_applet_scope_record
                "scope.camera" -> R.string.fin_applet_scope_camera
                "scope.writePhotosAlbum" -> R.string.fin_applet_scope_write_photos_album
                "scope.bluetooth" -> R.string.fin_applet_scope_bluetooth
                "scope.addPhoneContact" -> R.string.fin_applet_scope_add_phone_contact
                "scope.addPhoneCalendar" -> R.string.fin_applet_scope_add_phone_calendar
                "scope.getPhoneNumber" -> R.string.fin_applet_scope_get_phone_number
                else -> return scope
            }
            return context.getString(resId)
        }
    }
}
