/*
 * Turns a quadraticCurveTo command into one draw step. It pairs a QuadraticCurveToCreator built on
 * the JSON arguments with the QuadraticCurveToPath action through the context's thePath.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * @Description: quadraticCurveTo
 */
internal class QuadraticCurveToPathStep(private val factory: PathFactoryMap) : (String, JSONArray) -> DrawStep {
    override fun invoke(
        method: String,
        data: JSONArray
    ): DrawStep {
        return factory.context.thePath(QuadraticCurveToCreator(data), QuadraticCurveToPath)
    }
}
