package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.style.ElementStyle

/**
 * A canvas element of a page: its id and its style.
 */
interface CanvasElement {
    var canvasId: String

    fun getStyle(): ElementStyle
}
