/*
 * Expands a stroke call into a group of draw steps. It parses the nested actions from the JSON
 * arguments and puts a path reset first unless the list already starts with beginPath. When any
 * action is a state action, it also puts a matrix-setting step in front. A final step strokes the
 * path under the transform of the last recorded state.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

internal class StrokePathStep(val outer: PathFactoryMapLambda) :
    Lambda<DrawStepGroup>(2), Function2<String, JSONArray, DrawStepGroup> {

    override fun invoke(method: String, data: JSONArray): DrawStepGroup {
        val actions = outer.context.parse(data).toMutableList()
        if (actions.isNotEmpty()) {
            if (actions[0].name != "beginPath") {
                actions.add(0, outer.context.thePath { _, _, path -> path.reset() })
            }

            if (outer.context.hasAction(actions, "state")) {
                val createGroup =
                    Canvas2DContext.CreateExtraAction.builder(generate = {
                        Matrix()
                    }).onDraw(storeAction = { canvas, _, matrix ->
                        canvas.getMatrix(matrix)
                        matrix.reset()
                        matrix.postScale(
                            outer.context.xScale,
                            outer.context.yScale
                        )
                        canvas.setMatrix(matrix)

                    }).createStep(outer.context)
                // This step is inserted at index 0 after the reset, so the scaling runs before the
                // reset step.
                actions.add(0, createGroup)
            }
            val fillStep = outer.context.thePath(pathAction = { canvas, paint, path ->
                outer.context.onDrawStates.lastState?.run {
                    val matrix: Matrix =
                        matrix
                    canvas.getMatrix(matrix)
                    matrix.reset()
                    // The translation is posted last, so the state's scale does not change it;
                    // xScale 2, state scaleX 1.5 and translateX 10 give a scale of 3 and a
                    // translation of 20.
                    matrix.postScale(
                        scaleX * outer.context.xScale,
                        scaleY * outer.context.yScale
                    )
                    matrix.postSkew(skewX, skewY)
                    matrix.postTranslate(
                        translateX * outer.context.xScale,
                        translateY * outer.context.yScale
                    )
                    canvas.setMatrix(matrix)
                }
                canvas.drawPath(path, paint.toStrokePaint())
                outer.context.onDrawStates.lastState = null
            })
            // The stroke step is appended so it runs after all parsed actions; it clears
            // lastState, so the next stroke sets no matrix unless a new state is recorded.
            actions.add(fillStep)
        }

        // An empty parse result still gives a group, empty and named after the method.
        return DrawStepGroup(actions).also {
            it.name = method
        }
    }

}
