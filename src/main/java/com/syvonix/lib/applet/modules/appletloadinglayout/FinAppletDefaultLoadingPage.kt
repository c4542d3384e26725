package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * The applet screen's loading page: a loading animation with the title and the tech-support line
 * while the applet loads, and a failure layout (title, message, reload button [R.id.btnFailReload])
 * when it fails. Host apps subclass it through UIConfig.loadingLayoutCls.
 */
open class FinAppletDefaultLoadingPage(context: Context) : FrameLayout(context) {

    val loadingLayout: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }

    val titleView = TextView(context).apply { setText(R.string.fin_applet_loading) }

    private val techSupportView = TextView(context).apply { setText(R.string.fin_applet_tech_support) }

    val failureLayout: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    private val failureTitleView = TextView(context)

    private val failureMessageView = TextView(context)

    val failedNavigationBar: NavigationBar = NavigationBar(context).apply { visibility = View.GONE }

    init {
        loadingLayout.addView(FinAppletLoadingSurfaceView(context), LinearLayout.LayoutParams(dp(48), dp(48)))
        loadingLayout.addView(titleView)
        loadingLayout.addView(techSupportView)
        addView(loadingLayout, LayoutParams(-1, -1))
        failureLayout.addView(failureTitleView)
        failureLayout.addView(failureMessageView)
        failureLayout.addView(TextView(context).apply {
            id = R.id.btnFailReload
            setText(R.string.fin_applet_reload)
        })
        addView(failureLayout, LayoutParams(-1, -1))
        addView(failedNavigationBar, LayoutParams(-1, -2))
        if (hideTechSupport()) {
            techSupportView.visibility = View.GONE
        }
    }

    /** Whether the tech-support line is hidden; subclasses keep it by answering false. */
    open fun hideTechSupport(): Boolean = true

    fun onLoadingFailure(title: String?, message: String?) {
        failureTitleView.text = title
        failureMessageView.text = message
    }

    /** The capsule of the screen this page covers. */
    fun capsuleView(): CapsuleView? = rootView.findViewById(R.id.capsuleView)

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
