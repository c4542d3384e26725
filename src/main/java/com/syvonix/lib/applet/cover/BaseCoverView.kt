/*
 * Provides a FrameLayout cover that detects taps and reports them to its callback. Moves and
 * releases are forwarded to the page web view. attachToPage links the view to its page and parent
 * cover and hands layout to the adapter. onTouchEvent then tracks a gesture through
 * touchIntercepted and a copy of the down event. Each gesture is either reported as a tap or
 * handed over to the web view. coverParams must be assigned before any touch arrives, because
 * dispatchToPageWebView reads it.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal abstract class BaseCoverView<T : CoverAdapter>(context: Context) : FrameLayout(context), Cover<T> {

    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out CoverAdapter>? = null
    var pageCore: PageCore? = null
    private var touchIntercepted = false
    private var downEvent: MotionEvent? = null
    /**
     * The view is its own content container, so child covers would sit directly inside it.
     */
    override val contentView: FrameLayout by lazy { this }

    /**
     * parentCover is set only when the parent itself implements Cover; otherwise it stays null.
     */
    fun attachToPage(parent: FrameLayout, coverParams: CoverParams, pageCore: PageCore?) {
        this.pageCore = pageCore
        if (parent is Cover<*>) {
            this.parentCover = parent
        }
        coverAdapter.attachTo(parent, coverParams)
    }

    /**
     * Without a callback every event goes to FrameLayout's default handling; with one, the
     * branches below decide whether this view keeps the gesture.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return callback?.run {
            return@run when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    dispatchToPageWebView(false, null)
                    touchIntercepted = true
                    // A copy is kept because the framework reuses the event passed in, and the
                    // copy is what the callback later receives.
                    downEvent?.recycle()
                    downEvent = MotionEvent.obtain(event)
                    true
                }
                // A tap is reported only if no move crossed the threshold since the down. The web
                // view is then told the gesture ended here.
                MotionEvent.ACTION_UP -> {
                    if (touchIntercepted && downEvent != null) {
                        onCoverTouched(this@BaseCoverView, downEvent!!)
                    }
                    dispatchToPageWebView(false, null)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // A move of more than 10px from the down point hands the gesture to the page web view
                    downEvent?.run {
                        // Example: down at (100,100) and move to (104,112) gives dy 12 > 10, so
                        // the move is forwarded and false is returned.
                        val shouldInterceptTouch =
                            Math.abs(event!!.x - this.x) > 10
                                    || Math.abs(event.y - this.y) > 10
                        if (shouldInterceptTouch) {
                            dispatchToPageWebView(true, event)
                            touchIntercepted = false
                            false
                        } else {
                            dispatchToPageWebView(false, null)
                            true
                        }
                    } ?: kotlin.run {
                        dispatchToPageWebView(true, event)
                        touchIntercepted = false
                        false
                    }
                }
                // A cancelled gesture never produces a tap.
                MotionEvent.ACTION_CANCEL -> {
                    touchIntercepted = false
                    true
                }
                else -> true
            }
        } ?: super.onTouchEvent(event)
    }

    override fun renderCover(coverParams: CoverParams) {
        coverAdapter.applyParams(coverParams)
    }

    /**
     * This view does not host child covers.
     */
    override fun addCover(cover: Cover<out CoverAdapter>) {
    }

    /**
     * A null inScrollCoverView counts as false. Covers placed inside a ScrollCoverView never
     * forward touches to the page web view.
     */
    private fun dispatchToPageWebView(down: Boolean, event: MotionEvent?) {
        if (!(this.coverParams.inScrollCoverView ?: false)) {
            this.pageCore?.pageWebView?.dispatchCoverTouch(down, event)
        }
    }

    companion object CoverViewCompanion {

    }
}
