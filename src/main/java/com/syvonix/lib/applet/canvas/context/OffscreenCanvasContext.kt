package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.base.BitmapCanvas

/**
 * Draws straight on the bitmap of an offscreen canvas.
 */
class OffscreenCanvasContext(
    private val canvas: BitmapCanvas
) : BaseCanvasContext(canvas.androidContext) {

    override fun surface(): BitmapCanvas = canvas
}
