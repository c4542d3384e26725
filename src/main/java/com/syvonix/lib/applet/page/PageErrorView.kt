/*
 * Shows a white, centred column with an error title and a retry text button; the caller sets the
 * title and the retry callback and shows the button or hides it. It is clickable, so touches stop
 * here and do not reach the page underneath.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dip

/**
 * The error shown over a page that failed to load: its title and, for errors that may pass on a
 * second try, a retry button.
 */
class PageErrorView(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
    }

    private val retryView = TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.fin_applet_page_retry)
        setTextColor(Color.BLUE)
        setPadding(dip(16), dip(12), dip(16), dip(12))
    }

    var title: String
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        // Consumes taps that land outside the button, so the failed page under this view cannot be
        // touched.
        isClickable = true
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(retryView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * GONE rather than INVISIBLE, so the title stays centred alone when the button is hidden.
     */
    fun setRetryVisible(visible: Boolean) {
        retryView.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Each call replaces the previous callback.
     */
    fun setOnRetryClickListener(onRetry: () -> Unit) {
        retryView.setOnClickListener { onRetry() }
    }
}
