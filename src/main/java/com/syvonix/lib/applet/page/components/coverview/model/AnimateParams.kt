package com.syvonix.lib.applet.page.components.coverview.model

/**
 * animateCoverView parameters: the style the cover animates to, in duration ms; offsets and
 * positions are in dp, rotate in degrees.
 */
data class AnimateParams(
    val viewId: String?,
    val duration: Long,
    val finalStyle: FinalStyle?
) {
    data class FinalStyle(
        val offsetLeft: Number?,
        val offsetTop: Number?,
        val left: Number?,
        val top: Number?,
        val rotate: Number?,
        val opacity: Number?,
        val scaleX: Number?,
        val scaleY: Number?
    )
}
