/*
 * Passes the alignment string unchanged to the context's setTextAlign.
 */
package com.syvonix.lib.applet.canvas2

internal object SetTextAlignAction : (CanvasContext, String) -> Unit {

    override fun invoke(context: CanvasContext, value: String) {
        context.setTextAlign(value)
    }

}
