/*
 * Holds a page's native editor views in a frame layout over the page, passes their named events on
 * to the page, and lazily adds a bottom-aligned confirm bar for textareas.
 */
package com.syvonix.lib.applet.input

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore

internal class TextEditorLayout(val pageCore: PageCore) : FrameLayout(pageCore.context) {

    val host: Host
        get() = pageCore.host

    /**
     * The bar with a done button shown above the keyboard for a textarea with showConfirmBar; a
     * tap hides the keyboard.
     */
    val textAreaConfirmBar: View by lazy {
        TextView(context).apply {
            text = context.getString(android.R.string.ok)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(0, 0, 32, 0)
            setBackgroundColor(0xFFF7F7F7.toInt())
            visibility = View.GONE
            setOnClickListener { pageCore.textEditorManager.hideKeyboard() }
            // Reading the property the first time also adds the bar to this layout, 120 px high at
            // the bottom, hidden until shown.
            this@TextEditorLayout.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, 120, Gravity.BOTTOM))
        }
    }

    fun publishEvent(event: String?, data: String) {
        // An event with a null or empty name is dropped and does not reach the page.
        if (event.isNullOrEmpty()) return
        pageCore.publishEvent(event, data)
    }

    fun setEmbedded(b: Boolean) {
        if (b) {
            // Embedding makes the layout fully transparent; passing false leaves alpha as it is.
            alpha = 0f
        }
    }
}
