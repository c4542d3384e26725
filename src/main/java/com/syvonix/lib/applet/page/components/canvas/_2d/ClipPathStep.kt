/*
 * Builds a clip group from a JSON list of sub-commands. It parses them with the context in
 * clipping mode, then wraps them with setup steps and one final step that clips the canvas to the
 * built path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray

internal class ClipPathStep(private val factory: PathFactoryMap) : (String, JSONArray) -> DrawStepGroup {
    override fun invoke(name: String, data: JSONArray): DrawStepGroup {
        // The flag is on only while the sub-commands are parsed. It is cleared again after the
        // group is built, even when parsing yields no steps.
        factory.context.isClipping = true
        factory.context.clipPath.reset()
        val steps = factory.context.parse(data).toMutableList()
        if (steps.isNotEmpty()) {
            // When any parsed step is a state action, a first step resets the canvas matrix to the
            // context's base scale. The state's own transform is then applied on top of that base.
            if (factory.context.hasAction(steps, "state")) {
                steps.add(
                    0, Canvas2DContext.CreateExtraAction.builder(ClipMatrixFactory).onDraw {
                        canvas, paint, matrix ->
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(factory.context.xScale, factory.context.yScale)
                            canvas.setMatrix(matrix)
                    }.createStep(factory.context)
                )
            }

            // A closePath is appended only when no parsed step is already one.
            if (!factory.context.hasAction(steps, "closePath")) {
                if (steps.last().name != "closePath") {
                    // 加个closePath 如果有的话也不会影响
                    steps.add(factory.context.thePath(ClipClosePathAction))
                }
            }
            steps.add(factory.context.thePath { canvas, paint, path ->
                val save = canvas.save()
                // Only a negative clipSaveCount is overwritten, so the save count from the first
                // clip is the one kept.
                if (factory.context.clipSaveCount < 0) {
                    factory.context.clipSaveCount = save
                }
                val state = factory.context.onDrawStates.lastState
                if (state != null) {
                    val matrix = state.matrix
                    canvas.getMatrix(matrix)
                    matrix.reset()
                    matrix.postScale(state.scaleX * factory.context.xScale, state.scaleY * factory.context.yScale)
                    matrix.postSkew(state.skewX, state.skewY)
                    matrix.postTranslate(state.translateX * factory.context.xScale, state.translateY * factory.context.yScale)
                    canvas.setMatrix(matrix)
                }
                // After clipping, the path is emptied and lastState is cleared, so following steps
                // start without this transform.
                canvas.clipPath(path)
                path.reset()
                factory.context.onDrawStates.lastState = null
            })
        }
        factory.context.isClipping = false

        return DrawStepGroup(steps).also {
            it.name = name
        }
    }
}
