package com.syvonix.lib.applet.page.view.vconsole

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import com.syvonix.lib.applet.debug.utils.DebugModeUtils
import com.syvonix.lib.applet.main.host.Host

/**
 * The applet's debug console over its pages: a "vConsole" button that opens and closes a panel of
 * the lines logged to it.
 */
@SuppressLint("ViewConstructor", "SetTextI18n")
class VConsoleView(context: Context) : FrameLayout(context) {

    companion object {
        /** The console is offered only while debugging is on for the applet. */
        @JvmStatic
        fun isEnabled(context: Context, host: Host): Boolean =
            DebugModeUtils.isDebugModeOn(context, host.finAppConfig, host.finAppInfo)
    }

    private val logView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 11f
    }

    private val panel = ScrollView(context).apply {
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0))
        addView(logView)
        visibility = View.GONE
    }

    private val button = Button(context).apply {
        text = "vConsole"
        setOnClickListener { toggle() }
    }

    init {
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
    }

    val isPanelShown: Boolean
        get() = panel.visibility == View.VISIBLE

    fun toggle() {
        panel.visibility = if (isPanelShown) View.GONE else View.VISIBLE
    }

    fun log(line: String) {
        logView.append(line + "\n")
    }
}
