package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The capsule's more menu: a panel of items over a dimmed screen, closed by a tap outside it.
 */
abstract class AbsMoreMenu(context: Context) : FrameLayout(context) {

    interface MoreMenuListener {
        fun getMenuIconType(): Int
        fun getMenuTitle(): String
        fun getMenuSubtitle(): String
    }

    protected var listener: MoreMenuListener? = null

    protected val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        isClickable = true
    }

    init {
        visibility = GONE
        setBackgroundColor(0x66000000)
        setOnClickListener { dismiss() }
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMoreMenuListener(listener: MoreMenuListener) {
        this.listener = listener
    }

    /**
     * The panel spans the screen in portrait and half of it in landscape.
     */
    fun updateOrientation(orientation: Int) {
        val params = panel.layoutParams as LayoutParams
        params.width = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resources.displayMetrics.widthPixels / 2
        } else {
            LayoutParams.MATCH_PARENT
        }
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        panel.layoutParams = params
    }

    fun show() {
        panel.removeAllViews()
        listener?.let { addHeader(it.getMenuTitle(), it.getMenuSubtitle()) }
        onCreateItems()
        visibility = VISIBLE
        bringToFront()
    }

    fun dismiss() {
        visibility = GONE
    }

    private fun addHeader(title: String, subtitle: String) {
        if (title.isEmpty() && subtitle.isEmpty()) return
        panel.addView(TextView(context).apply {
            text = if (subtitle.isEmpty()) title else "$title\n$subtitle"
            gravity = Gravity.CENTER
            setTextColor(Color.GRAY)
            setPadding(0, dip(12), 0, dip(12))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    protected fun addItem(title: String, onClick: () -> Unit) {
        panel.addView(TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setPadding(0, dip(14), 0, dip(14))
            setOnClickListener {
                dismiss()
                onClick()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    protected abstract fun onCreateItems()

    companion object {
        @JvmStatic
        fun create(appHost: AppHost): AbsMoreMenu = DefaultMoreMenu(appHost)
    }
}

/**
 * The menu of the applet screen: the host's registered items, about, feedback, restart and cancel.
 */
private class DefaultMoreMenu(private val appHost: AppHost) : AbsMoreMenu(appHost.activity) {

    override fun onCreateItems() {
        val activity = appHost.activity
        val capsuleHandler = FinAppProcessClient.capsuleHandler
        capsuleHandler?.getRegisteredMoreMenuItems(activity, appHost.appId)?.forEach { item ->
            addItem(item.title) { onRegisteredItemClick(capsuleHandler, item) }
        }
        addItem(activity.getString(R.string.fin_applet_more_menu_about)) {
            activity.startActivity(Intent(activity, AboutAppletActivity::class.java)
                .putExtra(AboutAppletActivity.EXTRA_FIN_APP_INFO, gSon.toJson(appHost.finAppInfo)))
        }
        addItem(activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint)) {
            activity.startActivity(Intent(activity, FeedBackAppletActivity::class.java).putExtra("appId", appHost.appId))
        }
        addItem(activity.getString(R.string.fin_applet_more_menu_restart)) {
            appHost.restartApplet(null, null, null)
        }
        addItem(activity.getString(R.string.fin_applet_more_menu_cancel)) {}
    }

    /**
     * A registered item's click is reported as the applet's menuButtonList call reports it: a
     * COMMON item's at once; an ON_MINI_PROGRAM item's once the applet answers the service event
     * "menuButtonList" with its data, by the callback kept under the id sent with the event.
     */
    private fun onRegisteredItemClick(capsuleHandler: CapsuleHandler, item: MoreMenuItem) {
        val page = appHost.pageStack.currentPage
        val params = JSONObject().put("menuId", item.id).put("path", page?.pagePath.orEmpty())
        if (item.type == MoreMenuType.COMMON) {
            appHost.appletController.getApiManager().apisManager.invoke(Event("menuButtonList", params.toString())) {}
            return
        }
        val callbackId = "${item.id}@${System.nanoTime()}"
        MoreMenuCallbackStore.callbacks[callbackId] = { appId, path, menuId, appInfo, bitmap ->
            capsuleHandler.onRegisteredMoreMenuItemClicked(appHost.activity, appId, path, menuId, appInfo, bitmap, object : IAppletHandler.IAppletCallback {
                override fun onSuccess(result: JSONObject?) {}
                override fun onFailure() {}
                override fun onCancel() {}
            })
        }
        params.put("miniProgramTypeMenuDataCallbackId", callbackId)
        appHost.sendToServiceJSBridge("menuButtonList", params.toString(), page?.pageCore?.pageCoreId)
    }
}
