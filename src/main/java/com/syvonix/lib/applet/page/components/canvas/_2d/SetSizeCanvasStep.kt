/*
 * Handles canvas resizing. onPrepare stores the logical width and height from the JSON arguments.
 * onDraw clears the canvas and rescales it so the logical size maps onto the canvas's pixel size,
 * keeping the factors in the owner's xScale and yScale.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class SetSizeCanvasStep(private val scope: CanvasFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return scope.owner.newStep(object : Canvas2DContext.SizeChangeAction {
            override fun onPrepare(paint: MyPaint, size: Canvas2DContext.SizeF) {
                size.setSize(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, size: Canvas2DContext.SizeF) {
                // A zero dimension would make the scale division infinite, so in that case the
                // step does nothing.
                if (size.width == 0f || size.height == 0f) {
                    return
                }
                canvas.clear()
                // Undoes the previous scale before xScale and yScale are overwritten; swapping
                // this line with the next two would divide by the new factors instead.
                canvas.scale(1f / scope.owner.xScale, 1f / scope.owner.yScale)
                // For a 600x400 canvas with size 300x200, both factors become 2.
                scope.owner.xScale = canvas.width / size.width
                scope.owner.yScale = canvas.height / size.height
                canvas.scale(scope.owner.xScale, scope.owner.yScale)
            }

        })
    }
}
