/*
 * Makes a draw step for a transform command. When the step runs, any pending state's matrix is
 * first applied to the path built so far. The new state then becomes lastState for the group's
 * final step.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * 变换相关方法构建器
 */
internal class StatePathStep(private val factory: PathFactoryMap) : (String, JSONArray) -> DrawStep {
    override fun invoke(name: String, data: JSONArray): DrawStep {
        return factory.context.thePath(StateParams(data)) { canvas, paint, path, params ->
            val state = factory.context.onDrawStates.lastState
            if (state != null) {
                path.transform(state.matrix)
            }
            factory.context.onDrawStates.lastState = params
        }.also {
            it.name = name
        }
    }
}
