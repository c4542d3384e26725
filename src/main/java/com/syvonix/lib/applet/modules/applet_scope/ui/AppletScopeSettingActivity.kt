/*
 * Lists every scope of one applet that has a stored decision, with its status text. The rows are
 * rebuilt on each resume from getAppletScopeList(true), where the two location scopes appear as a
 * single row. Tapping a row opens AppletScopeLocationSettingActivity for location and
 * AppletScopeManageActivity for any other scope. Those screens store changes immediately, so the
 * list shows them on return. getStatusText is shared with the manage screen, which uses it for its
 * radio labels.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * 小程序权限设置：lists the scopes the applet has asked for with their decision; a row opens
 * the screen that changes it (location: AppletScopeLocationSettingActivity).
 */
class AppletScopeSettingActivity : BaseActivity() {

    companion object {
        const val EXTRA_APP_ID = "appId"

        @JvmStatic
        fun start(context: Context, appId: String) {
            val intent = Intent(context, AppletScopeSettingActivity::class.java)
                .putExtra(EXTRA_APP_ID, appId)
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * The text of a stored decision; for location the combined one.
         */
        internal fun getStatusText(context: Context, bean: AppletScopeBean): String {
            // A null status falls to else and shows the not-allowed text, so an undecided scope
            // reads as not allowed.
            val resId = when (bean.status) {
                // For a location scope, ALLOW means foreground and background. The combined row
                // has ALLOW only when background location is allowed, so it gets the always text.
                AppletScopeBean.Status.ALLOW -> if (bean.isLocationScope) {
                    R.string.fin_applet_scope_status_location_always
                } else {
                    R.string.fin_applet_scope_status_allow
                }
                AppletScopeBean.Status.ALLOW_WHEN_USING -> R.string.fin_applet_scope_status_when_using
                else -> R.string.fin_applet_scope_status_disallow
            }
            return context.getString(resId)
        }
    }

    private val appId by lazy { intent.getStringExtra(EXTRA_APP_ID).orEmpty() }

    private val scopeManager by lazy { AppletScopeManager(this, appId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        findViewById<TextView>(R.id.finTvScopeTitle).setText(R.string.fin_applet_scope_setting_title)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt each time, so a change made on the next screen shows on return.
        showScopes()
    }

    private fun showScopes() {
        // true merges the location pair into one scope.userLocation row, placed where the first
        // location scope sorted.
        val scopeList = scopeManager.getAppletScopeList(true)
        findViewById<TextView>(R.id.finTvScopeEmpty).visibility =
            if (scopeList.isEmpty()) View.VISIBLE else View.GONE
        val container = findViewById<LinearLayout>(R.id.finLlScopeList)
        // Cleared first because onResume calls this again on every return. Without it, each return
        // would append the rows a second time.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        scopeList.forEach { bean ->
            val item = inflater.inflate(R.layout.fin_applet_item_applet_scope, container, false)
            item.findViewById<TextView>(R.id.finTvScopeName).text =
                AppletScopeDialogHelper.getScopeName(this, bean.scope)
            item.findViewById<TextView>(R.id.finTvScopeStatus).text = getStatusText(this, bean)
            item.setOnClickListener {
                // The combined row carries scope.userLocation, which isLocationScope recognises,
                // so it opens the three-choice location screen with only the appId.
                if (bean.isLocationScope) {
                    AppletScopeLocationSettingActivity.start(this, appId)
                } else {
                    AppletScopeManageActivity.start(this, appId, bean.scope)
                }
            }
            container.addView(item)
        }
    }
}
