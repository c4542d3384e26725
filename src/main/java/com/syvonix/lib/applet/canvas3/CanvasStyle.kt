/*
 * Holds a canvas element's width and height style strings, both marked for binding. Each
 * assignment stores the value first and then calls the supplied callback with this style as
 * receiver and the property name, so the callback can read the new value. Setters are private, and
 * the callback fires even when the value is unchanged.
 */
package com.syvonix.lib.applet.canvas3

import com.syvonix.lib.applet.canvas.canvas3.binding.V8Bindable
import com.syvonix.lib.applet.canvas.canvas3.binding.annotation.BindField
import com.syvonix.lib.applet.canvas.style.ElementStyle

internal class CanvasStyle(
    private val onStyleChange: CanvasStyle.(key: String) -> Unit
) : ElementStyle, V8Bindable {

    @BindField(binding = true)
    override var width: String = ""
        private set(value) {
            field = value
            onStyleChange("width")
        }

    @BindField(binding = true)
    override var height: String = ""
        private set(value) {
            field = value
            onStyleChange("height")
        }


    companion object StyleCompanionMarker
}
