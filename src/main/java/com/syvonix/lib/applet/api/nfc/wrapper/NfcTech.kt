/*
 * Wraps an Android TagTechnology held in tech behind callback-style operations, where each call
 * reports through Callback.onSuccess or onFail with an NfcError instead of returning a value or
 * throwing. connect and close catch any Throwable, log it, and report SYSTEM_INTERNAL_ERROR.
 * Optional queries such as SAK, ATQA, identifier and NDEF writing fail with FUNCTION_NOT_SUPPORT
 * unless an implementation overrides them. Implementations must supply tech, isConnected, timeout,
 * max transceive length and transceive.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.NdefRecord
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog

interface NfcTech<T : TagTechnology> {

    /**
     * Reports TECH_ALREADY_CONNECTED instead of calling connect a second time when isConnected is
     * already true.
     */
    fun connect(callback: Callback<Unit>) {
        try {
            if (isConnected()) {
                callback.onFail(NfcError.TECH_ALREADY_CONNECTED)
                return
            }
            tech.connect()
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcTechWrapper", t.message)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    fun setTimeout(timeout: Int, callback: Callback<Unit>)

    /**
     * There is no connection check, so closing an unconnected tech still goes through tech.close,
     * and its outcome decides the callback.
     */
    fun close(callback: Callback<Unit>) {
        try {
            tech.close()
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcTechWrapper", t.message)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    fun getMaxTransceiveLength(callback: Callback<Int>)

    /**
     * Fails with FUNCTION_NOT_SUPPORT unless overridden; NfcAWrapper overrides this and getAtqa.
     */
    fun getSak(callback: Callback<Short>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    fun getIdentifier(callback: Callback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    fun isConnected(): Boolean

    val tech: T

    fun getAtqa(callback: Callback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    /**
     * Looks up the fully qualified class name of tech, so android.nfc.tech.NfcA yields "NFC-A". A
     * class missing from techNames throws IllegalArgumentException rather than falling back to a
     * default.
     */
    val name: String
        get() = techNames[tech.javaClass.name]
            ?: throw IllegalArgumentException("Unknown NFC tech(${tech.javaClass.name})")

    fun transceive(bytes: ByteArray, callback: Callback<ByteArray>)

    fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    interface Callback<T> {

        fun onSuccess(result: T)

        /**
         * Callers that omit message pass an empty string, but the wrappers pass Throwable.message,
         * which can be null.
         */
        fun onFail(
            error: NfcError,
            message: String? = "",
        )
    }

    companion object {
        /**
         * Keys are fully qualified Java class names, matching the tech.javaClass.name lookup in
         * name.
         */
        val techNames: Map<String, String> = mapOf(
            IsoDep::class.java.name to "ISO-DEP",
            MifareClassic::class.java.name to "MIFARE Classic",
            MifareUltralight::class.java.name to "MIFARE Ultralight",
            Ndef::class.java.name to "NDEF",
            NfcA::class.java.name to "NFC-A",
            NfcB::class.java.name to "NFC-B",
            NfcF::class.java.name to "NFC-F",
            NfcV::class.java.name to "NFC-V",
        )
    }
}
