/*
 * Acts as a cover that can hold other covers, with a CoverViewAdapter for its own label. Child
 * covers added through addCover take over its inScrollCoverView flag. The public constructor
 * attaches the view to the page right after it is built.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

@SuppressLint("ViewConstructor")
internal class CoverContainerView private constructor(
    context: Context,
    override val callback: Cover.CoverCallback?
) : BaseCoverView<CoverViewAdapter>(context) {

    override val coverAdapter: CoverViewAdapter = CoverViewAdapter(context, this, this)

    constructor(
        context: Context,
        parentView: FrameLayout,
        coverParams: CoverParams,
        iPageCore: PageCore?,
        callback: Cover.CoverCallback?
    ): this(context, callback) {
        attachToPage(parentView, coverParams, iPageCore)
    }

    override fun addCover(cover: Cover<out CoverAdapter>) {
        if (cover is View) {
            cover.coverParams.inScrollCoverView = this.coverParams.inScrollCoverView
            // -2 is WRAP_CONTENT; a cover that is not a View is ignored.
            addView(cover, -2, -2)
        }
    }
}
