/*
 * Helpers for org.json and Gson values: emptiness tests, typed list conversion, key checks and
 * lenient readers. The readers parse a JSON string and fall back to a default on blank input, a
 * missing key or a parse failure, logging failures through FLog.
 */
@file:JvmName("JsonKt")

package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun org.json.JSONObject.isEmpty(): Boolean {
    return length() < 1
}

fun JSONObject?.isNullOrEmpty(): Boolean {
    return this == null || isEmpty()
}

fun <T> JSONArray?.toList(): MutableList<T>? {
    if (this == null) {
        return null
    }
    val result = mutableListOf<T>()
    if (length() < 1) {
        return result
    }
    for (i in 0 until length()) {
        get(i)?.let {
            // The cast to T is unchecked, so a mismatched T surfaces only where the elements are
            // later read.
            result.add(it as T)
        }
    }
    return result
}

fun JSONArray.getColorChannel(ch: Int): Int {
    val result: Int
    // getInt throws JSONException if the index is missing or the value is not numeric.
    val rst = getInt(ch)
    // Clamps the channel to 0..255, so -5 becomes 0 and 300 becomes 255.
    val min = 0.coerceAtLeast(rst)
    result = 255.coerceAtMost(min)
    return result
}

fun JSONObject.hasNonNullValueKeys(vararg keys: String): Boolean {
    // No keys gives false rather than the true that all would return for an empty array.
    if (keys.isEmpty()) return false
    return keys.all { has(it) && opt(it) != null }
}

/**
 * Gson中的JsonElement是否为空(整体为空)
 */
fun JsonElement?.isEmptyElement(): Boolean {
    return when (this) {
        null, is JsonNull -> true
        is JsonArray -> size() == 0
        is JsonObject -> entrySet()?.size.orZero() == 0
        is JsonPrimitive -> asString.isBlank()
        else -> true
    }
}

fun getStringValue(value: String?, key: String, default: String?): String? {
    if (value.isNullOrBlank()) return default
    return try {
        with(JSONObject(value)) {
            // The default is used only when the key is absent; a present key always goes through
            // optString.
            if (has(key)) {
                optString(key)
            } else default
        }
    } catch (e: JSONException) {
        FLog.e("Json", "getStringValue exception, ${e.message}")
        default
    }
}

fun getIntValue(value: String?, key: String, default: Int): Int {
    if (value.isNullOrBlank()) return default
    return try {
        with(JSONObject(value)) {
            if (has(key)) {
                // optInt yields 0, not the given default, when a present value cannot be read as
                // an int.
                optInt(key)
            } else default
        }
    } catch (e: JSONException) {
        FLog.e("Json", "getIntValue exception, ${e.message}")
        default
    }
}

fun parseToIntArray(value: String?): IntArray {
    return try {
        // A null string gives [0] at once, and an empty array or a parse error also gives [0], so
        // callers cannot tell these cases from a real single zero.
        val jsonArray = JSONArray(value ?: return intArrayOf(0))
        val size = jsonArray.length()
        if (size > 0) {
            val resultArray = IntArray(size)
            for (i in 0 until size) {
                resultArray[i] = jsonArray.getInt(i)
            }
            resultArray
        } else {
            intArrayOf(0)
        }
    } catch (e: JSONException) {
        FLog.e("Json", "parseToIntArray $value exception", e)
        intArrayOf(0)
    }
}
