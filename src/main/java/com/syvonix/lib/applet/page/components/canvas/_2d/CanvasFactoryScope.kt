package com.syvonix.lib.applet.page.components.canvas._2d

/**
 * What the canvas command factories are made in: the context they make steps for.
 */
interface CanvasFactoryScope {
    val owner: Canvas2DContext
}
