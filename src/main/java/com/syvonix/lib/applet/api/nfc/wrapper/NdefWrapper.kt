/*
 * Adapts an Android Ndef tag to the NfcTech callback interface, where only NDEF writes are
 * supported: identifier, raw transceive, timeout and length queries all fail immediately with
 * FUNCTION_NOT_SUPPORT. A factory yields null for tags without NDEF.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog

internal class NdefWrapper private constructor(override val tech: Ndef) : NfcTagWrapper<Ndef>() {

    companion object NdefFactory {
        fun fromTag(tag: Tag): NdefWrapper? {
            return Ndef.get(tag)?.run {
                NdefWrapper(this)
            }
        }
    }


    override fun getIdentifier(callback: NfcTech.Callback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun transceive(
        bytes: ByteArray,
        callback: NfcTech.Callback<ByteArray>
    ) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun writeNdef(
        records: Array<NdefRecord>,
        callback: NfcTech.Callback<Unit>
    ) {
        try {
            // Android's NdefMessage constructor rejects an empty records array, and
            // writeNdefMessage throws when the tag is not connected or the write fails; each case
            // ends up in the catch.
            NdefMessage(records).also {
                tech.writeNdefMessage(it)
            }
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NdefWrapper", null, t)
            // A null exception message is sent as an empty string.
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message ?: "")
        }

    }
}
