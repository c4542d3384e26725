/*
 * Parses parameters into a JSONObject; malformed JSON makes the constructor throw JSONException.
 */
package com.syvonix.lib.applet.interfaces.invoke

import org.json.JSONObject

abstract class JsonApi : BaseApi2<JSONObject>() {
    override fun parseParams(params: String): JSONObject? {
        return JSONObject(params)
    }
}
