/*
 * Supplies a cover adapter that adds no content view and ignores every parameter update, for
 * covers that show nothing of their own.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal class NoopCoverAdapter(
    context: Context,
    iCover: Cover<NoopCoverAdapter>,
    coverView: FrameLayout
) : CoverAdapter(context, iCover, coverView) {

    override fun attachContent(contentView: FrameLayout) {
        // no-op
    }

    override fun updateParams(coverParams: CoverParams) {
        // no-op
    }

}
