package com.syvonix.lib.applet.digest

import com.syvonix.lib.applet.utils.CryptoUtil

import org.json.JSONObject

/**
 * Builds digested keys for events
 */
object EventDigest {

    private val service by lazy { CryptoUtil.CoreManagerHolder.getCoreManager() }

    /**
     * Generate Event Summary
     *
     * @param event         eventName
     * @param jsonParams    JSON object whose keys are appended
     * @param extra         other
     * @return String       string after digest
     */
    fun buildKeyWithJson(event: String, jsonParams: String?, extra: String?): String {
        // Key is event plus each JSON key name, then extra; values are ignored, so {"a":1} and
        // {"a":2} give the same key.
        val builder = StringBuilder().apply {
            append(event)
            jsonParams?.apply {
                // Malformed jsonParams makes JSONObject throw rather than being skipped.
                JSONObject(this).keys().forEach {
                    append(",").append(it)
                }
            }
            if (extra != null) {
                append(",").append(extra)
            }
        }
        return digest(builder.toString())
    }

    /**
     * Generate Event Summary
     *
     * @param event         eventName
     * @param jsonParams    JSON object whose keys are appended
     * @return String       string after digest
     */
    fun buildKeyWithInt(event: String, jsonParams: String?, jsFunctionID: Int): String {
        return buildKeyWithInts(event, jsonParams, intArrayOf(jsFunctionID))
    }

    /**
     * Generate Event Summary
     *
     * @param event         eventName
     * @param jsonParams    JSON object whose keys are appended
     * @param ints          values appended as shorts
     * @return String       string after digest
     */
    fun buildKeyWithInts(event: String, jsonParams: String?, ints: IntArray?): String {
        val builder = StringBuilder().apply {
            append(event)
            jsonParams?.apply {
                JSONObject(this).keys().forEach {
                    append(",").append(it)
                }
            }
            ints?.forEach {
                // Ints are narrowed to Short, so 65537 appends as 1 and collides with 1.
                append(",").append(it.toShort())
            }
        }
        return digest(builder.toString())
    }

    /**
     * Generate Event Summary
     *
     * @param event         eventName
     * @param obj           object
     * @return String       string after digest
     */
    fun buildKeyWithHash(event: String, obj: Any?): String {
        val builder = StringBuilder().apply {
            append(event)
            obj?.run {
                // Uses hashCode, so distinct objects with equal hashes yield the same key; a null
                // obj adds nothing.
                append(",").append(hashCode())
            }
        }
        return digest(builder.toString())
    }

    /**
     * All keys go through the core manager's SM digest, so equal input strings always give equal
     * keys.
     */
    private fun digest(content: String): String {
        return service.messageDigestBySM(content)
    }
}
