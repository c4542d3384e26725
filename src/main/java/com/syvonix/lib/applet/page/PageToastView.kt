/*
 * Shows a centred toast: a rounded, translucent black box that holds a spinner above a title. The
 * view starts GONE. show sets whether the spinner is visible, reads the title from JSON, makes the
 * view visible and raises it above its siblings. hide only sets the view back to GONE.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.dip
import org.json.JSONObject

/**
 * The toast over a page: a title, with a spinner while something loads. show takes the toast's
 * JSON ({"title": ...}).
 */
class PageToastView(context: Context) : FrameLayout(context) {

    private val progressBar = ProgressBar(context)

    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    private val box = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dip(16), dip(16), dip(16), dip(16))
        background = GradientDrawable().apply {
            // An ARGB colour: translucent black, so the page stays faintly visible behind the box.
            setColor(0xCC000000.toInt())
            cornerRadius = dip(8).toFloat()
        }
        addView(progressBar)
        addView(titleView)
    }

    init {
        visibility = GONE
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun show(loading: Boolean, params: String) {
        progressBar.visibility = if (loading) VISIBLE else GONE
        // A missing "title" gives "" through optString, and params that cannot be parsed give ""
        // too, so the toast can show with an empty title.
        titleView.text = try {
            JSONObject(params).optString("title")
        } catch (e: Exception) {
            ""
        }
        visibility = VISIBLE
        // Raised on every show, so the toast stays above sibling views added after it.
        bringToFront()
    }

    fun hide() {
        visibility = GONE
    }
}
