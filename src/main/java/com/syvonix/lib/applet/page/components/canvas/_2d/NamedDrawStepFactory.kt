/*
 * Wraps a step-building function so that every step it creates is tagged with the command name it
 * was created for, replacing any name the function set.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import org.json.JSONArray

class NamedDrawStepFactory(private val block: (String, JSONArray) -> DrawStep) : OnDrawActionFactory {
    override fun create(method: String, data: JSONArray): DrawStep {
        val onDraw = block(method, data)
        onDraw.name = method
        return onDraw
    }
}
