package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.dip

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
 * The menu of the applet screen: restart and cancel.
 */
private class DefaultMoreMenu(private val appHost: AppHost) : AbsMoreMenu(appHost.activity) {

    override fun onCreateItems() {
        val activity = appHost.activity
        addItem(activity.getString(R.string.fin_applet_more_menu_restart)) {
            appHost.restartApplet(null, null, null)
        }
        addItem(activity.getString(R.string.fin_applet_more_menu_cancel)) {}
    }

}
