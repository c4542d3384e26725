/*
 * Reads image data from a 2D context, using the rectangle stored on a GetImageDataCallable.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext

class GetImageDataAction(
    private val callable: GetImageDataCallable
) : Function1<Canvas2DContext, Canvas2DContext.ImageData> {

    override fun invoke(canvas: Canvas2DContext): Canvas2DContext.ImageData {
        return canvas.getImageData(callable.x, callable.y, callable.width, callable.height)
    }
}
