/*
 * Puts the given Int into a JSON object under "length"; invoke forwards to accept.
 */
package com.syvonix.lib.applet.api.nfc

import org.json.JSONObject

internal object NfcLengthConsumer : (JSONObject, Int) -> Unit {

    override fun invoke(json: JSONObject, i: Int) {
        accept(json, i)
    }

    fun accept(json: JSONObject, i: Int) {
        json.put("length", i)
    }
}
