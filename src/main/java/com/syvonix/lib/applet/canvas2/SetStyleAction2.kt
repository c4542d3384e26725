/*
 * Applies a PaintStyle as the context's fill style; stroke style is not touched here.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.PaintStyle

internal object SetStyleAction2 : (CanvasContext, PaintStyle) -> Unit {

    override fun invoke(context: CanvasContext, value: PaintStyle) {
        context.setFillStyle(value)
    }

}
