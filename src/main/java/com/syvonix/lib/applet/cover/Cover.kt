/*
 * Declares the contract between a cover view, its adapter and its parent cover, plus the callback
 * that receives touches on a cover.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal interface Cover<T : CoverAdapter> {
    fun addCover(cover: Cover<out CoverAdapter>)
    fun renderCover(coverParams: CoverParams)
    var coverParams: CoverParams
    val callback: CoverCallback?
    val parentCover: Cover<out CoverAdapter>?
    val coverAdapter: T
    val contentView: FrameLayout

    /**
     * Implementations call this when a touch on a cover ends as a tap, passing the cover and its
     * stored down event.
     */
    interface CoverCallback {
        fun onCoverTouched(cover: Cover<out CoverAdapter>, event: MotionEvent)
    }
}
