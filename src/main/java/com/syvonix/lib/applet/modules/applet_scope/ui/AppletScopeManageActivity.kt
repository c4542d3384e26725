/*
 * Shows one scope's name and builds a radio group from options, with the button matching
 * getCurrentStatus checked. Each new check is stored at once through saveStatus in the applet's
 * scope preferences. Subclasses replace scope, options, getCurrentStatus and saveStatus, as the
 * location screen does. appId and scope come from the start intent, and a missing extra becomes an
 * empty string.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * 单个权限的管理：allow or not allow one scope of the applet. Each choice is stored at once.
 */
open class AppletScopeManageActivity : BaseActivity() {

    companion object {
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_SCOPE = "scope"

        @JvmStatic
        fun start(context: Context, appId: String, scope: String) {
            context.startActivity(
                Intent(context, AppletScopeManageActivity::class.java)
                    .putExtra(EXTRA_APP_ID, appId)
                    .putExtra(EXTRA_SCOPE, scope)
            )
        }
    }

    protected val appId by lazy { intent.getStringExtra(EXTRA_APP_ID).orEmpty() }

    protected val scopeManager by lazy { AppletScopeManager(this, appId) }

    /**
     * Open so that a subclass can fix the scope instead of reading it from the intent.
     */
    protected open val scope: String by lazy { intent.getStringExtra(EXTRA_SCOPE).orEmpty() }

    /**
     * The choices, in order.
     */
    protected open val options: List<AppletScopeBean.Status> =
        listOf(AppletScopeBean.Status.ALLOW, AppletScopeBean.Status.DISALLOW)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_manage)
        findViewById<TextView>(R.id.finTvScopeTitle).text = AppletScopeDialogHelper.getScopeName(this, scope)

        val current = getCurrentStatus()
        val group = findViewById<RadioGroup>(R.id.finRgScopeOptions)
        options.forEachIndexed { index, status ->
            val button = RadioButton(this).apply {
                // The listener maps a checked id back to options[id - 1], so the second option
                // gets id 2 and saves options[1].
                id = index + 1
                text = AppletScopeSettingActivity.getStatusText(this@AppletScopeManageActivity, AppletScopeBean(scope, status))
            }
            group.addView(button)
            // If the current status is not among options, no button starts checked. An example is
            // ALLOW_WHEN_USING stored for a scope whose options are only ALLOW and DISALLOW.
            if (status == current) {
                group.check(button.id)
            }
        }
        // Set only after the loop, so checking the stored choice above does not save it again.
        // getOrNull ignores an id outside the options, such as -1 when the group is cleared.
        group.setOnCheckedChangeListener { _, checkedId ->
            options.getOrNull(checkedId - 1)?.let { saveStatus(it) }
        }
    }

    /**
     * The stored decision; nothing stored counts as not allowed.
     */
    protected open fun getCurrentStatus(): AppletScopeBean.Status {
        // getAppletScopeList(false) keeps the two location scopes apart, so the lookup finds this
        // exact scope. A stored name that is not a Status is dropped there and reads as DISALLOW
        // here.
        val bean = scopeManager.getAppletScopeList(false).find { it.scope == scope }
        return bean?.status ?: AppletScopeBean.Status.DISALLOW
    }

    protected open fun saveStatus(status: AppletScopeBean.Status) {
        // updateAppletScope also notifies the host's scope status change handler, so every tap
        // reaches it.
        scopeManager.updateAppletScope(AppletScopeBean(scope, status))
    }
}
