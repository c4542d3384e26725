/*
 * Writes the raw pixel bytes held by a PutImageDataTask into a 2D context, using the position and
 * dirty rectangle stored on the PutBytesRunnable.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext

class PutBytesAction(
    private val runnable: PutBytesRunnable
) : Function1<Canvas2DContext, Unit> {

    override fun invoke(p1: Canvas2DContext) {
        putBytes(p1)
    }

    fun putBytes(canvas: Canvas2DContext) {
        // The source size comes from the task, while the placement and dirty region come from the
        // runnable.
        canvas.putImageData(
            runnable.task.bytes,
            runnable.task.width,
            runnable.task.height,
            runnable.x,
            runnable.y,
            runnable.dirtyX,
            runnable.dirtyY,
            runnable.dirtyWidth,
            runnable.dirtyHeight
        )
    }
}
