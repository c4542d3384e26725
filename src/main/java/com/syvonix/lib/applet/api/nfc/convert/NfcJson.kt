/*
 * Converts Android NFC objects into JSON: each NDEF record and the tag ID become Base64 strings,
 * and a tag's technologies become a list of names looked up in NfcTech.techNames. The tag helpers
 * all read techList, which Android fills with fully qualified technology class names.
 */
package com.syvonix.lib.applet.api.nfc.convert

import android.nfc.NdefMessage
import android.nfc.tech.Ndef
import android.nfc.Tag
import android.util.Base64
import com.syvonix.lib.applet.api.nfc.wrapper.NfcTech
import org.json.JSONArray
import org.json.JSONObject

internal fun NdefMessage.toJsonArray(): JSONArray {
    return JSONArray().also { array ->
        records.forEach { record ->
            array.put(
                JSONObject().also {
                    /**
                     * NO_WRAP keeps each value on one line with no trailing newline, so an empty
                     * id becomes an empty string and a 4-byte value becomes 8 characters.
                     */
                    it.put("id", Base64.encodeToString(record.id, Base64.NO_WRAP))
                    it.put("type", Base64.encodeToString(record.type, Base64.NO_WRAP))
                    it.put("payload", Base64.encodeToString(record.payload, Base64.NO_WRAP))
                    it.put("tnf", record.tnf)
                }
            )
        }
    }
}

internal fun Tag.getTechNames(): Array<String> {
    mutableListOf<String>().apply techNames@{
        techList.forEach {
            val name = NfcTech.techNames[it]
            // Technologies with no non-empty entry in the names table are dropped, so the result
            // keeps techList order but may be shorter or empty.
            if (!name.isNullOrEmpty()) {
                this@techNames.add(name)
            }
        }
    }.toTypedArray().also { return it }
}

internal fun Tag.toJsonObject(): JSONObject {
    return JSONObject().also { obj ->
        JSONArray().also { techs ->
            for (name in getTechNames()) {
                techs.put(name)
            }
        }.also {
            obj.put("id", Base64.encodeToString(id, Base64.NO_WRAP))
            obj.put("techs", it)
        }
    }
}

internal fun Tag.hasNdefTech(): Boolean {
    // Compares against the full class name string, which is the form techList holds.
    return techList.contains(Ndef::class.java.name)
}
