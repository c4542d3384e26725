/*
 * Provides a scrollable cover whose inner FrameLayout holds child covers. It reports taps through
 * the same threshold logic as BaseCoverView. Unlike that class, it always lets ScrollView handle
 * the event, so scrolling keeps working. Every move is also passed to the scroll callback. Covers
 * added here are flagged as in a scroll cover, so their own touches stay off the page web view.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal class ScrollCoverView private constructor(
    context: Context,
    override val callback: ScrollCoverCallback?
) : ScrollView(context), Cover<NoopCoverAdapter> {

    /**
     * parentCover is set only when the parent implements Cover. contentView becomes the
     * ScrollView's single child before the adapter is attached to the parent.
     */
    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: ScrollCoverCallback?
    ) : this(context, callback) {
        if (parent is Cover<*>) {
            this.parentCover = parent
        }
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        coverAdapter.attachTo(parent, coverParams)
    }


    override lateinit var coverParams: CoverParams

    override var parentCover: Cover<out CoverAdapter>? = null

    private var touchIntercepted = false
    private var downEvent: MotionEvent? = null

    /**
     * The adapter receives this view twice, as both of its second and third arguments.
     */
    override val coverAdapter: NoopCoverAdapter = NoopCoverAdapter(context, this, this)
    override val contentView: FrameLayout
            by lazy { FrameLayout(context) }

    /**
     * Only covers that are Views are accepted; others are ignored. The child's coverParams must
     * already be initialized, because the flag is written onto it.
     */
    override fun addCover(cover: Cover<out CoverAdapter>) {
        if (cover is View) {
            cover.coverParams.inScrollCoverView = true
            contentView.addView(cover, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun renderCover(coverParams: CoverParams) {
        coverAdapter.applyParams(coverParams)
    }

    /**
     * The when branches only update tap-tracking state. The return value always comes from
     * ScrollView's own handling, so the cover scrolls regardless of tap detection.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return this@ScrollCoverView.callback?.run {
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchIntercepted = true
                    downEvent?.recycle()
                    downEvent = MotionEvent.obtain(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Every move, including small ones below the threshold, reaches the scroll
                    // callback.
                    onScrollCoverTouch(this@ScrollCoverView, ev!!)
                    downEvent?.run {
                        // Moving more than 10px on either axis from the down point cancels the
                        // pending tap but does not stop scrolling.
                        val shouldInterceptTouch =
                            Math.abs(ev.x - this.x) > 10
                                    || Math.abs(ev.y - this.y) > 10
                        if (shouldInterceptTouch) {
                            touchIntercepted = false
                        }
                    } ?: run {
                        touchIntercepted = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (touchIntercepted && downEvent != null) {
                        this.onCoverTouched(this@ScrollCoverView, downEvent!!)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    touchIntercepted = false
                }
            }
            return@run super.onTouchEvent(ev)
        } ?: super.onTouchEvent(ev)
    }

    interface ScrollCoverCallback : Cover.CoverCallback {

        fun onScrollCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent)
    }
}
