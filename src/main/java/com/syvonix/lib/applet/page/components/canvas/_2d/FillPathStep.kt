/*
 * Builds a fill group from a JSON list of path sub-commands and adds the steps that turn the built
 * path into a filled shape. A reset goes first unless the group opens with beginPath. A base-scale
 * matrix step goes before that when any step is a state action. A closePath is appended unless it
 * is already last, and a final step applies the recorded state and fills.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray

/**
 * path相关方法构建器
 */
internal class FillPathStep(private val factory: PathFactoryMap) :
    (String, JSONArray) -> DrawStepGroup {
    override fun invoke(name: String, data: JSONArray): DrawStepGroup {
        val steps = factory.context.parse(data).toMutableList()
        if (steps.isNotEmpty()) {
            // Only the first step is checked, so a beginPath later in the list still gets a reset
            // in front of it.
            if (steps[0].name != "beginPath") {
                // 加个beginPath 如果有的话也不会影响
                steps.add(0, factory.context.thePath(ResetPathAction))
            }

            if (factory.context.hasAction(steps, "state")) {
                steps.add(
                    0, Canvas2DContext.CreateExtraAction.builder(GroupMatrixFactory).onDraw {
                        canvas, paint, matrix ->
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(factory.context.xScale, factory.context.yScale)
                            canvas.setMatrix(matrix)
                    }.createStep(factory.context)
                )
            }

            if (steps.last().name != "closePath") {
                // 加个closePath 如果有的话也不会影响
                steps.add(factory.context.thePath(ClosePathAction))
            }

            // canvas渲染
            steps.add(factory.context.thePath { canvas, paint, path ->
                val state = factory.context.onDrawStates.lastState
                if (state != null) {
                    val matrix = state.matrix
                    canvas.getMatrix(matrix)
                    matrix.reset()
                    // Scale multiplies the state's factor by the context scale; for example,
                    // scaleX 2 with xScale 3 gives 6. Translation is scaled the same way, but skew
                    // is not.
                    matrix.postScale(state.scaleX * factory.context.xScale, state.scaleY * factory.context.yScale)
                    matrix.postSkew(state.skewX, state.skewY)
                    matrix.postTranslate(state.translateX * factory.context.xScale, state.translateY * factory.context.yScale)
                    canvas.setMatrix(matrix)
                }
                canvas.drawPath(path, paint.toFillPaint())
                // Clearing lastState keeps this transform from reaching the next group.
                factory.context.onDrawStates.lastState = null
            })

        }

        return DrawStepGroup(steps).also {
            it.name = name
        }
    }
}
