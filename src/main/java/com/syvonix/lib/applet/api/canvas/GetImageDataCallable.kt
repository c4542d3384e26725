/*
 * Holds a pixel rectangle and, when called, reaches the task's canvas through CanvasApi.withCanvas
 * to read that rectangle.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import java.util.concurrent.Callable

class GetImageDataCallable(
    private val task: GetImageDataTask,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) : Callable<Canvas2DContext.ImageData> {

    override fun call(): Canvas2DContext.ImageData {
        // The cast assumes that withCanvas hands back the ImageData returned by the action.
        return CanvasApi.withCanvas(task.api, task.canvasId, GetImageDataAction(this)) as Canvas2DContext.ImageData
    }
}
