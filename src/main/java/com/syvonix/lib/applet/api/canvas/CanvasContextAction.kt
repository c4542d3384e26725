/*
 * Adapts a function that needs one specific canvas context type into a function that accepts any
 * ICanvas.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext

class CanvasContextAction<C : ICanvasContext>(
    private val function: (C) -> Any?
) : Function1<ICanvas, Any?> {

    override fun invoke(canvas: ICanvas): Any? {
        // The cast to C is unchecked, so a context of another type fails only once the function
        // uses it as C.
        @Suppress("UNCHECKED_CAST")
        return function(canvas.canvasContext as C)
    }
}
