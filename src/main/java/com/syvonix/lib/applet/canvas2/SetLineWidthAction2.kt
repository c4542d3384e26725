/*
 * Passes a float line width straight to the context's setLineWidth.
 */
package com.syvonix.lib.applet.canvas2

internal object SetLineWidthAction2 : (CanvasContext, Float) -> Unit {

    override fun invoke(context: CanvasContext, value: Float) {
        context.setLineWidth(value)
    }

}
