/*
 * Puts the given Short into a JSON object under "sak"; invoke forwards to accept.
 */
package com.syvonix.lib.applet.api.nfc

import org.json.JSONObject

internal object NfcSakConsumer : (JSONObject, Short) -> Unit {

    override fun invoke(json: JSONObject, s: Short) {
        accept(json, s)
    }

    fun accept(json: JSONObject, s: Short) {
        json.put("sak", s)
    }
}
