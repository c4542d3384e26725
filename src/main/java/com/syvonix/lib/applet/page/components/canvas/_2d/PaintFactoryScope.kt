package com.syvonix.lib.applet.page.components.canvas._2d

/**
 * What the paint command factories are made in: the context they make steps for.
 */
interface PaintFactoryScope {
    val canvas2DContext: Canvas2DContext
}
