package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

internal class Canvas2DContextPaintFactoryMapClosure2x14x1(
    private val data: JSONArray,
) : () -> String {

    override operator fun invoke(): String {
        return data.optString(0)
    }

}
