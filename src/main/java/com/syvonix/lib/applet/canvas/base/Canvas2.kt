/*
 * Describes a drawing surface with an id, a logical size and a physical size, plus the Android
 * canvas and context it draws through.
 */
package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas2.CanvasContext
import com.syvonix.lib.applet.utils.IntSize
import com.syvonix.lib.applet.utils.LogicSize

interface Canvas2 {
    val canvasContext: CanvasContext
    val canvasId: String

    fun resize(width: Float, height: Float)

    val logicSize: LogicSize
    val physicalSize: IntSize

    val screenType: Int

    /**
     * Gives physical pixels per logical unit: 1080 physical wide over 360 logical gives 3.
     */
    val densityX: Float
        get() = physicalSize.width.toInt() / logicSize.width

    val densityY: Float
        get() = physicalSize.height.toInt() / logicSize.height

    val isReady: Boolean

    fun flush()

    val androidContext: Context
    val androidCanvas: Canvas
}
