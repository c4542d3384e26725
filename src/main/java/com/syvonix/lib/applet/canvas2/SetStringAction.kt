/*
 * Applies the given string as the context's font via setFont.
 */
package com.syvonix.lib.applet.canvas2

internal object SetStringAction : (CanvasContext, String) -> Unit {

    override fun invoke(context: CanvasContext, value: String) {
        context.setFont(value)
    }

}
