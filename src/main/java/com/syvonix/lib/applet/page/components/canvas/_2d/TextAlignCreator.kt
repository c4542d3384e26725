/*
 * Supplies the first data entry as text, read again on each invocation.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

internal class TextAlignCreator(
    private val data: JSONArray,
) : () -> String {

    override operator fun invoke(): String {
        return data.optString(0)
    }

}
