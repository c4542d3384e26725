/*
 * Passes six array values to the context's transform in index order; fewer than six throw.
 */
package com.syvonix.lib.applet.canvas2

internal object TransformAction : (CanvasContext, FloatArray) -> Unit {

    override fun invoke(context: CanvasContext, t: FloatArray) {
        context.transform(t[0], t[1], t[2], t[3], t[4], t[5])
    }
}
