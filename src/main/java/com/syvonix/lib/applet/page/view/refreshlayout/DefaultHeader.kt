/*
 * Builds a white pull-to-refresh header in code: a centred frame holds a RelativeLayout with a
 * 20dp ChrysanthemumView and a tip TextView to its end. As a RefreshHeader, it swaps the tip text
 * between the pulling, ready-to-refresh and loading states. It starts the ChrysanthemumView on
 * refresh and stops it on completion. readyToRefresh is the only state kept between callbacks, and
 * it lets onScroll change the text only when the pull crosses percent 1. Both reported heights
 * come from the laid-out view height, so they are 0 before layout.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.px2sp
import com.syvonix.lib.applet.modules.log.FLog

class DefaultHeader constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    val chrysanthemumView: ChrysanthemumView
    val textView: TextView
    private var readyToRefresh: Boolean = false

    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        val contentLayout = FrameLayout(context)
        addView(contentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (contentLayout.layoutParams as LayoutParams).apply {
            this.gravity = Gravity.CENTER
        }
        val rootLayout = RelativeLayout(context)
        val rootLayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // These margins set the vertical space above and below the icon-and-text row, and so set
        // the header's own height.
        rootLayoutParams.topMargin = dip(32)
        rootLayoutParams.bottomMargin = dip(40)
        contentLayout.addView(rootLayout, rootLayoutParams)
        chrysanthemumView = ChrysanthemumView(context)
        // The text view's END_OF rule points at this id, so the ChrysanthemumView needs it for the
        // text to sit beside it.
        chrysanthemumView.id = R.id.refresh_header_chrysanthemum_view
        rootLayout.addView(
                chrysanthemumView,
                RelativeLayout.LayoutParams(dip(20), dip(20)).apply {
                    this.addRule(RelativeLayout.CENTER_VERTICAL)
                })
        textView = TextView(context).apply {
            // The text size is taken from px2sp(36) and converted to a float.
            this.textSize = this@DefaultHeader.px2sp(36).toFloat()
            this.setText(R.string.fin_applet_pull_down_pulling_tip)
            this.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        }
        rootLayout.addView(
                textView,
                RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    this.addRule(RelativeLayout.CENTER_VERTICAL)
                    this.addRule(RelativeLayout.END_OF, chrysanthemumView.id)
                    this.leftMargin = dip(7)
                })
    }

    override fun onPrepare(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onRefresh(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onRefresh")
        chrysanthemumView.start()
        textView.setText(R.string.fin_applet_loading)
    }

    override fun onReset(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onScroll(refreshLayout: FinRefreshLayout, offset: Int, percent: Float, isDragging: Boolean) {
        FLog.d(TAG, "onScroll $offset $percent $isDragging $readyToRefresh")
        // Scroll changes that happen without a drag are ignored, so the text changes only while
        // the user is pulling.
        if (!isDragging) {
            return
        }
        // The flag makes each switch happen once per crossing. For example, percent 0.8 then 1.05
        // sets the ready text, a later 1.2 does nothing, and a drop to 0.9 restores the pulling
        // tip.
        if (percent >= 1 && !readyToRefresh) {
            readyToRefresh = true
            textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
        } else if (percent < 1 && readyToRefresh) {
            readyToRefresh = false
            textView.setText(R.string.fin_applet_pull_down_pulling_tip)
        }
    }

    /**
     * The complete flag is not read; this only stops the ChrysanthemumView, and the text is
     * restored later in onReset.
     */
    override fun onComplete(refreshLayout: FinRefreshLayout, complete: Boolean) {
        FLog.d(TAG, "onComplete")
        chrysanthemumView.stop()
    }

    override fun getMaxPullHeight(): Int {
        // The pull limit is four header heights, e.g. a height of 120 allows a pull of 480.
        return height * 4
    }

    override fun getHeaderHeight(): Int {
        return height
    }

    /**
     * Both durations are zero, so this header asks for no show or hide delay.
     */
    override fun getShowDuration(): Long = 0L

    override fun getHideDuration(): Long = 0L

    companion object {
        const val TAG = "DefaultHeader"
    }
}
