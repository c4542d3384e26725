/*
 * Applies a DrawState to the context by setting its fill style, global alpha and text alignment,
 * then measuring its text.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.DrawState

internal object ApplyDrawStateAction : (CanvasContext, DrawState) -> Unit {

    override fun invoke(context: CanvasContext, t: DrawState) {
        context.setFillStyle(t.style)
        context.setGlobalAlpha(t.globalAlpha)
        context.setTextAlign(t.textAlign)
        context.measureText(t.text)
    }

}
