/*
 * Passes a six-value array to setTransform in index order; arrays shorter than six throw.
 */
package com.syvonix.lib.applet.canvas2

internal object SetTransformAction : (CanvasContext, FloatArray) -> Unit {

    override fun invoke(context: CanvasContext, t: FloatArray) {
        context.setTransform(
            t[0], t[1], t[2],
            t[3], t[4], t[5]
        )
    }

}
