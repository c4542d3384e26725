package com.syvonix.lib.applet.canvas.style

import android.content.Context
import com.syvonix.lib.applet.modules.ext.dp2pixelsF

/**
 * The CSS size of an element: width and height as text such as "300px" or "300" (px as in CSS,
 * that is dp). The pixel sizes are 0 while a value is empty or not a number.
 */
interface ElementStyle {
    val width: String
    val height: String

    fun getWidthPx(context: Context): Int = cssToPx(width, context)

    fun getHeightPx(context: Context): Int = cssToPx(height, context)

    private fun cssToPx(value: String, context: Context): Int {
        val number = value.trim().removeSuffix("px").trim().toFloatOrNull() ?: return 0
        return number.dp2pixelsF(context).toInt()
    }
}
