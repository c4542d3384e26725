package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.dip

/**
 * The capsule at the top right of the applet screen: the more button (with a dot when an update
 * waits), the close button, and a sign while the applet uses the location or the microphone.
 */
class CapsuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val usingView = View(context).apply { visibility = View.GONE }

    private val moreButton = TextView(context).apply {
        text = "\u2022\u2022\u2022"
        gravity = Gravity.CENTER
    }

    private val updateDot = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.RED)
        }
        visibility = View.GONE
    }

    private val moreLayout = FrameLayout(context).apply {
        addView(moreButton, FrameLayout.LayoutParams(dip(43), dip(32)))
        addView(updateDot, FrameLayout.LayoutParams(dip(6), dip(6), Gravity.END or Gravity.TOP).apply {
            topMargin = dip(4)
            marginEnd = dip(6)
        })
    }

    private val divider = View(context)

    private val closeButton = TextView(context).apply {
        text = "\u2715"
        gravity = Gravity.CENTER
    }

    private val background = GradientDrawable().apply {
        cornerRadius = dip(16).toFloat()
    }

    /**
     * The ids of the uses going on, each with what it uses.
     */
    private val usings = LinkedHashMap<Int, UsingType>()

    private val hideUsingRunnable = Runnable { refreshUsing() }

    var isShowingUpdate: Boolean = false
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackground(background)
        addView(usingView, LayoutParams(dip(6), dip(6)).apply { marginStart = dip(8) })
        addView(moreLayout, LayoutParams(LayoutParams.WRAP_CONTENT, dip(32)))
        addView(divider, LayoutParams(1, dip(18)))
        addView(closeButton, LayoutParams(dip(43), dip(32)))
        setLightStyle(false)
    }

    /**
     * Light: white signs on a dark capsule, for dark navigation bars; else dark on light.
     */
    fun setLightStyle(light: Boolean) {
        val front = if (light) Color.WHITE else Color.BLACK
        moreButton.setTextColor(front)
        closeButton.setTextColor(front)
        divider.setBackgroundColor(if (light) 0x66FFFFFF else 0x33000000)
        background.setColor(if (light) 0x40000000 else 0x99FFFFFF.toInt())
        background.setStroke(1, if (light) 0x66FFFFFF else 0x1A000000)
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener) {
        moreButton.setOnClickListener(listener)
    }

    fun setOnCloseButtonClickListener(listener: View.OnClickListener) {
        closeButton.setOnClickListener(listener)
    }

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreLayout.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
        divider.visibility = if (moreVisible && closeVisible) View.VISIBLE else View.GONE
    }

    /**
     * Whether each button takes clicks (the more menu waits until the applet is loaded).
     */
    fun setButtonState(moreEnabled: Boolean, closeEnabled: Boolean) {
        moreButton.isEnabled = moreEnabled
        moreButton.alpha = if (moreEnabled) 1f else 0.4f
        closeButton.isEnabled = closeEnabled
        closeButton.alpha = if (closeEnabled) 1f else 0.4f
    }

    /**
     * The more button after loading: shown unless hidden, and usable once loading is over.
     */
    fun updateMenuState(hide: Boolean, byFinish: Boolean) {
        moreLayout.visibility = if (hide) View.GONE else View.VISIBLE
        divider.visibility = if (!hide && closeButton.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        if (byFinish) {
            moreButton.isEnabled = true
            moreButton.alpha = 1f
        }
    }

    fun setUpdateShowing(showing: Boolean, tip: String?) {
        isShowingUpdate = showing
        updateDot.visibility = if (showing) View.VISIBLE else View.GONE
        moreButton.contentDescription = if (showing) tip else null
    }

    fun notifyUsing(id: Int, type: UsingType) {
        usings[id] = type
        removeCallbacks(hideUsingRunnable)
        refreshUsing()
    }

    fun cancelUsing(id: Int, immediately: Boolean) {
        usings.remove(id)
        removeCallbacks(hideUsingRunnable)
        if (immediately || usings.isNotEmpty()) {
            refreshUsing()
        } else {
            postDelayed(hideUsingRunnable, USING_HIDE_DELAY)
        }
    }

    private fun refreshUsing() {
        val type = usings.values.lastOrNull()
        if (type == null) {
            usingView.visibility = View.GONE
            return
        }
        usingView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (type == UsingType.RECORD) Color.RED else Color.BLUE)
        }
        usingView.visibility = View.VISIBLE
    }

    companion object {
        private const val USING_HIDE_DELAY = 3000L
    }
}
