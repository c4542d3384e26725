/*
 * An image cover (cover-image): a BaseCoverView whose CoverImageAdapter loads the image of url.
 * Each load outcome reports the image's size (0x0 on failure) to the load callback.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

@SuppressLint("ViewConstructor")
internal class CoverImageOwner private constructor(
    context: Context,
    val host: Host?,
    override val callback: Cover.CoverCallback?,
    private val onImageLoadCallback: ImageLoadCallback
) : BaseCoverView<CoverImageAdapter>(context) {

    override val coverAdapter: CoverImageAdapter = CoverImageAdapter(context, this)

    constructor(
        context: Context,
        host: Host?,
        parent: FrameLayout,
        coverParams: CoverParams,
        listener: PageCore?,
        onCoverCallback: Cover.CoverCallback?,
        onImageLoadCallback: ImageLoadCallback
    ) : this(context, host, onCoverCallback, onImageLoadCallback) {
        attachToPage(parent, coverParams, listener)
    }

    fun updateSize(width: Int, height: Int) {
        onImageLoadCallback.onCoverImageLoad(this, width, height)
    }

    interface ImageLoadCallback {
        fun onCoverImageLoad(coverImage: CoverImageOwner, width: Int, height: Int)
    }
}
