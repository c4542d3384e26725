/*
 * Holds the parsed description of one embedded component, and fromJson builds it from the page's
 * JSON string plus the app info and page path.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

data class XComponentParams(
    val style: XStyle,
    val xComponentId: String,
    val tag: String,
    val id: String,
    val data: JSONObject,
    val appInfo: FinAppInfo,
    val pagePath: String
) {
    companion object {
        /**
         * Lenient parse: missing string fields become empty strings, and missing data becomes an
         * empty object. Null is returned only when the text is not a valid JSON object.
         */
        fun fromJson(json: String, appInfo: FinAppInfo, pagePath: String): XComponentParams? {
            try {
                val jsonObject = JSONObject(json)
                val xComponentId = jsonObject.optString("xComponentId")
                val tag = jsonObject.optString("tag")
                val id = jsonObject.optString("id")
                val data = jsonObject.optJSONObject("data") ?: JSONObject()
                val styleObject: JSONObject? = jsonObject.optJSONObject("style")
                // The 0f fallback applies only when style is absent; optDouble gives NaN for a
                // missing key, so {"style":{"width":100}} yields width 100f and height NaN.
                val width = styleObject?.optDouble("width")?.toFloat() ?: 0f
                val height = styleObject?.optDouble("height")?.toFloat() ?: 0f
                val style = XStyle(width, height)

                return XComponentParams(style, xComponentId, tag, id, data, appInfo, pagePath)
            } catch (e: Exception) {
                FLog.e("fromJson", "json exception", e)
                return null
            }
        }
    }
}
