/*
 * Writes the given bytes into a JSON object under "data" as single-line Base64, replacing any
 * earlier value; invoke forwards to accept.
 */
package com.syvonix.lib.applet.api.nfc

import android.util.Base64
import org.json.JSONObject

internal object NfcDataConsumer : (JSONObject, ByteArray) -> Unit {

    override fun invoke(json: JSONObject, t: ByteArray) {
        accept(json, t)
    }

    fun accept(json: JSONObject, t: ByteArray) {
        json.put("data", Base64.encodeToString(t, Base64.NO_WRAP))
    }

}
