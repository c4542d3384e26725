/*
 * Builds a draw step from a method name and its JSON arguments.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import org.json.JSONArray

interface OnDrawActionFactory {
    fun create(method: String, data: JSONArray): DrawStep
}
