/*
 * Path action that empties the shared CanvasPath when its draw step runs; canvas and paint go
 * unused.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.graphics.canvas.path.CanvasPath

internal object BeginPathResetAction : (Canvas, MyPaint, CanvasPath) -> Unit {
    override fun invoke(canvas: Canvas, paint: MyPaint, path: CanvasPath) {
        path.reset()
    }
}
