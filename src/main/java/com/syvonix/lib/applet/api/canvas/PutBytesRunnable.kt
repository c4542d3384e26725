/*
 * Posted to the main handler by PutImageDataTask, it reaches the task's canvas through
 * CanvasApi.withCanvas and applies a PutBytesAction.
 */
package com.syvonix.lib.applet.api.canvas

class PutBytesRunnable(
    val task: PutImageDataTask,
    val x: Float,
    val y: Float,
    val dirtyX: Int,
    val dirtyY: Int,
    val dirtyWidth: Int,
    val dirtyHeight: Int
) : Runnable {

    override fun run() {
        CanvasApi.withCanvas(task.api, task.canvasId, PutBytesAction(this))
    }
}
