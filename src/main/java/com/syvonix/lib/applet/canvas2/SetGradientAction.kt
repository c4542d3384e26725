package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.CanvasBase

/**
 * Installs the given paint state as the context's paint style.
 */
internal object SetGradientAction : (CanvasContext, CanvasBase.State) -> Unit {
    override fun invoke(canvasContext: CanvasContext, style: CanvasBase.State) {
        canvasContext.setPaintStyle(style)
    }
}
