/*
 * Converts OkHttp headers into a name-to-values map, and splits such a map into a JSON object of
 * comma-joined values plus an array of the Set-Cookie values.
 */
package com.syvonix.lib.applet.api.download

import okhttp3.Headers

import org.json.JSONArray
import org.json.JSONObject

object HeaderUtils {

    fun splitHeaders(headers: Map<String, List<String>>): ResponseHeaders {
        if (headers.isEmpty()) return ResponseHeaders(JSONArray(), JSONObject())
        val headerSummary = JSONObject()
        val cookieArray = JSONArray()
        headers.keys.forEach { key ->
            val value = headers.getValue(key).joinToString(", ") {
                // Set-Cookie matches in any letter case, and each of its values also goes into the
                // array on its own, unjoined.
                if (key.equals("Set-Cookie", true)) {
                    cookieArray.put(it)
                }
                it
            }
            headerSummary.put(key, value)
        }
        return ResponseHeaders(cookieArray, headerSummary)
    }

    fun Headers.toMapHeaders(): Map<String, List<String>> {
        return names().associateWith { values(it) }
    }

    fun toHeaderMap(headers: Headers): Map<String, List<String>> = headers.toMapHeaders()

}
