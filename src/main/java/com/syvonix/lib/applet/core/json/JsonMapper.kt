package com.syvonix.lib.applet.core.json

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSerializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts an object to another JSON-shaped type through its JSON form; org.json values inside it
 * are written as the JSON they hold.
 */
class JsonMapper {

    private val gson = GsonBuilder()
        .registerTypeAdapter(JSONObject::class.java, JsonSerializer<JSONObject> { src, _, _ -> JsonParser.parseString(src.toString()) })
        .registerTypeAdapter(JSONArray::class.java, JsonSerializer<JSONArray> { src, _, _ -> JsonParser.parseString(src.toString()) })
        .create()

    @Suppress("UNCHECKED_CAST")
    fun <T> convertValue(value: Any, type: Class<T>): T {
        val json = gson.toJson(value)
        return when (type) {
            JSONObject::class.java -> JSONObject(json) as T
            JSONArray::class.java -> JSONArray(json) as T
            else -> gson.fromJson(json, type)
        }
    }
}
