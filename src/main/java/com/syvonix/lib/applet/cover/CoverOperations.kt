/*
 * The cover-view commands of a page (insert, update and remove of image, scroll and text views,
 * animateCoverView) and the events its covers send back (tap, scroll, image load).
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * CoverApi passes each command the call's parameters as JSON text (null when the call had none)
 * and the call's callback id (null without a callback).
 */
internal interface CoverOperations {
    fun insertImageView(param: String?, callbackId: String?)
    fun insertScrollView(param: String?, callbackId: String?)
    fun insertTextView(param: String?, callbackId: String?)
    fun updateImageView(param: String?, callbackId: String?)
    fun updateScrollView(param: String?, callbackId: String?)
    fun updateTextView(param: String?, callbackId: String?)
    fun removeImageView(param: String?, callbackId: String?)
    fun removeScrollView(param: String?, callbackId: String?)
    fun removeTextView(param: String?, callbackId: String?)
    fun animateCover(param: String?, callbackId: String?)
    /**
     * The page's call is answered by its callbackId, with methodName naming the command that
     * succeeded or failed.
     */
    fun notifySuccess(callbackId: String?, methodName: String)
    fun notifyFail(callbackId: String?, methodName: String)
    fun updateCover(param: String?, callbackId: String?, methodName: String)
    fun removeCover(param: String?, callbackId: String?, methodName: String)
    /**
     * constructor receives the parent layout and the parsed CoverParams and creates the cover
     * inside that parent.
     */
    fun insertCover(
        param: String?,
        callbackId: String?,
        methodName: String,
        constructor: (parent: FrameLayout, params: CoverParams) -> Unit
    )
    /**
     * Covers raise these back to the page: a tap or a scroll with its MotionEvent, and an image's
     * loaded size, which CoverImageOwner reports as 0x0 when loading fails.
     */
    fun onCoverTap(cover: Cover<out CoverAdapter>, event: MotionEvent)
    fun onCoverScroll(cover: Cover<out CoverAdapter>, event: MotionEvent)
    fun onCoverImageLoad(coverImage: CoverImageOwner, width: Int, height: Int)
}
