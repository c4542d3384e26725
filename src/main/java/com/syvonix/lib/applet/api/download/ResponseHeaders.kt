/*
 * Pairs a response's cookie array with its header object for the JSON sent to applets.
 */
package com.syvonix.lib.applet.api.download

import org.json.JSONArray
import org.json.JSONObject

class ResponseHeaders(private val cookies: JSONArray, private val header: JSONObject) {

    fun getCookies(): JSONArray {
        return cookies
    }

    fun getHeader(): JSONObject {
        return header
    }

}
