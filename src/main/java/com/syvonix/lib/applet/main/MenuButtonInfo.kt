package com.syvonix.lib.applet.main

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject

/**
 * The title bar layer of the applet screen: the capsule (more and close buttons) at the top right,
 * over the pages, and where it sits for the page script's menu button rect.
 */
class MenuButtonInfo(private val appHost: AppHost) {

    private val layout: FrameLayout by lazy {
        val activity = appHost.activity
        FrameLayout(activity).apply {
            val density = resources.displayMetrics.density
            val capsule = CapsuleView(activity)
            capsule.id = R.id.capsuleView
            addView(capsule, FrameLayout.LayoutParams(-2, (32 * density).toInt(), Gravity.END or Gravity.TOP).apply {
                topMargin = (6 * density).toInt()
                marginEnd = (7 * density).toInt()
            })
            // Touches outside the capsule reach the pages below.
            isClickable = false
        }
    }

    fun getLayout(): View = layout

    /** The capsule's rect on screen in dp, as the page script's getMenuButtonBoundingClientRect gives it; null before layout. */
    fun menuButtonBoundingRect(): JSONObject? {
        val capsule = layout.findViewById<CapsuleView>(R.id.capsuleView) ?: return null
        if (capsule.width == 0) return null
        val density = capsule.resources.displayMetrics.density
        val location = IntArray(2)
        capsule.getLocationInWindow(location)
        val left = location[0] / density
        val top = location[1] / density
        val width = capsule.width / density
        val height = capsule.height / density
        return JSONObject()
            .put("left", left.toDouble())
            .put("top", top.toDouble())
            .put("right", (left + width).toDouble())
            .put("bottom", (top + height).toDouble())
            .put("width", width.toDouble())
            .put("height", height.toDouble())
    }
}
