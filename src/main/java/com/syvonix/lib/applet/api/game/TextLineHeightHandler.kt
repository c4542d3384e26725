/*
 * Answers getTextLineHeight by setting up a Paint from the requested style, weight, size and
 * family, then returning the line height, integer font metrics bottom minus top, as a string in
 * "data". Missing fields fall back to "normal", size 16 and empty strings.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.invoke.JsonApi
import org.json.JSONObject

internal class TextLineHeightHandler : JsonApi() {

    /**
     * One Paint serves every call; it is reset first so settings from an earlier request don't
     * carry over.
     */
    private val textPaint: Paint = Paint()

    override fun invokeSyncWithData(event: String, params: JSONObject?): String {
        val data = params ?: JSONObject()
        val fontStyle = data.optString("fontStyle", "normal")
        val fontWeight = data.optString("fontWeight", "normal")
        val fontSize = data.optDouble("fontSize", 16.0)
        val fontFamily = data.optString("fontFamily")
        val text = data.optString("text")

        textPaint.reset()

        val italic = fontStyle == "italic"
        val bold = fontWeight == "bold"
        // Only the exact strings "italic" and "bold" count, so a weight such as "700" falls to
        // NORMAL.
        val style = when {
            italic && bold -> Typeface.BOLD_ITALIC
            italic -> Typeface.ITALIC
            bold -> Typeface.BOLD
            else -> Typeface.NORMAL
        }

        val typeface = Typeface.create(fontFamily, style)
        textPaint.setTypeface(typeface)
        textPaint.measureText(text)
        textPaint.textSize = fontSize.toFloat()

        //计算文本高度
        return apiOk(event).put(
            "data",
            (textPaint.fontMetricsInt.bottom - textPaint.fontMetricsInt.top).toString()
        ).toString()
    }
}
