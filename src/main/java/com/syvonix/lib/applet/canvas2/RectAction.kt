package com.syvonix.lib.applet.canvas2

import android.graphics.RectF
import com.syvonix.lib.applet.canvas2.CanvasCommands.RectArgs

/**
 * Converts the parsed edges back to x, y, width and height for addRect.
 */
internal object RectAction : (CanvasContext, RectF) -> Unit {
    override fun invoke(canvasContext: CanvasContext, rect: RectF) {
        canvasContext.addRect(rect.left, rect.top, rect.width(), rect.height())
    }
}

internal object RectArgsAction : (CanvasContext, RectArgs) -> Unit {

    override fun invoke(context: CanvasContext, t: RectArgs) {
        context.addRect(t.x, t.y, t.width, t.height)
    }

}
