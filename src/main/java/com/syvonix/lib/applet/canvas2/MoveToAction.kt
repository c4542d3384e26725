/*
 * Forwards a parsed point to the context's moveTo, passing x and y unchanged.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.Point2

internal object MoveToAction : (CanvasContext, Point2) -> Unit {

    override fun invoke(context: CanvasContext, value: Point2) {
        context.moveTo(value.x, value.y)
    }

}
