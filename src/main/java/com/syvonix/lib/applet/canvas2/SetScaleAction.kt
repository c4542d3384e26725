package com.syvonix.lib.applet.canvas2

/**
 * Replaces the paint style with the base state scaled by the given factor.
 */
internal object SetScaleAction : (CanvasContext, Float) -> Unit {
    override fun invoke(canvasContext: CanvasContext, scale: Float) {
        canvasContext.setPaintStyle(canvasContext.base().scale(scale))
    }
}
