package com.syvonix.lib.applet.page.components.coverview.model

/**
 * insert / update parameters of a cover view (text, image or scroll view); sizes are in dp.
 * inScrollCoverView is not sent by the page: it is set on covers placed in a scroll cover.
 */
data class CoverParams(
    val viewId: String?,
    val parentId: String?,
    val fixed: Boolean?,
    val url: String?,
    var inScrollCoverView: Boolean?,
    val position: Position?,
    val label: Label?
) {
    data class Position(
        val left: Number?,
        val top: Number?,
        val width: Number?,
        val height: Number?
    )

    data class Label(
        val content: String?,
        val whiteSpace: String?,
        val lineBreak: String?,
        val fontSize: Number?,
        val letterSpacing: Number?,
        val textAlign: String?,
        val color: String?,
        val fontWeight: String?,
        val lineHeight: Double?
    )
}
