/*
 * Calls the context's save; the Unit argument carries no data.
 */
package com.syvonix.lib.applet.canvas2

internal object SaveAction : (CanvasContext, Unit) -> Unit {

    override fun invoke(context: CanvasContext, value: Unit) {
        context.save()
    }

}
