/*
 * Calls the context's fill; the Unit argument carries no data.
 */
package com.syvonix.lib.applet.canvas2

internal object FillAction : (CanvasContext, Unit) -> Unit {

    override fun invoke(context: CanvasContext, value: Unit) {
        context.fill()
    }

}
