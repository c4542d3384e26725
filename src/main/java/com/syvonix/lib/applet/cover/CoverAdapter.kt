/*
 * Places a cover in its parent and keeps it in step with its parameters: attachTo stores the
 * parameters on the cover, tags the cover view with its viewId (the commands find covers by
 * tag), adds it to the parent (through addCover when the parent is itself a cover), sizes and
 * places it from position (dp), then lets the subclass add and fill its content.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal abstract class CoverAdapter(
    val context: Context,
    private val cover: Cover<*>,
    private val coverView: FrameLayout
) {

    fun getCover(): Cover<*> = cover

    fun attachTo(parent: FrameLayout, coverParams: CoverParams) {
        cover.coverParams = coverParams
        coverView.tag = coverParams.viewId
        if (parent is Cover<*>) {
            parent.addCover(cover)
        } else {
            parent.addView(coverView)
        }
        applyPosition(coverParams)
        attachContent(cover.contentView)
        updateParams(coverParams)
    }

    /**
     * An update: the fields it carries replace the cover's, the others stay.
     */
    fun applyParams(coverParams: CoverParams) {
        val old = cover.coverParams
        val merged = coverParams.copy(
            inScrollCoverView = old.inScrollCoverView,
            url = coverParams.url ?: old.url,
            position = coverParams.position ?: old.position,
            label = coverParams.label ?: old.label
        )
        cover.coverParams = merged
        applyPosition(merged)
        updateParams(merged)
    }

    private fun applyPosition(coverParams: CoverParams) {
        val position = coverParams.position
        val layoutParams = FrameLayout.LayoutParams(
            position?.width?.dp2pixels(context) ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            position?.height?.dp2pixels(context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.leftMargin = position?.left?.dp2pixels(context) ?: 0
        layoutParams.topMargin = position?.top?.dp2pixels(context) ?: 0
        coverView.layoutParams = layoutParams
    }

    abstract fun attachContent(contentView: FrameLayout)

    abstract fun updateParams(coverParams: CoverParams)
}
