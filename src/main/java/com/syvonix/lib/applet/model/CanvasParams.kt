package com.syvonix.lib.applet.model

/**
 * insertCanvas / updateCanvas / removeCanvas parameters; position is in dp.
 */
data class CanvasParams(
    val canvasId: String?,
    val type: String?,
    val isNewCanvasSupported: Boolean,
    val position: Position
) {
    data class Position(
        val left: Number?,
        val top: Number?,
        val width: Number?,
        val height: Number?
    )
}
