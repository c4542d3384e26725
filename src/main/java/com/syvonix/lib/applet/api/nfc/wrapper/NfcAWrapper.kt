/*
 * Adapts Android NfcA to NfcTech. Timeout, max transceive length, SAK and ATQA are set or read
 * directly on the calling thread, and any Throwable is logged and reported as
 * SYSTEM_INTERNAL_ERROR with its message. transceive instead hands the exchange to Async and
 * forwards its result or error to the callback. Instances come only from Factory.fromTag, because
 * the constructor is private.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.NfcA
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.Async

internal class NfcAWrapper private constructor(override val tech: NfcA) : NfcTagWrapper<NfcA>() {

    override fun setTimeout(
        timeout: Int,
        callback: NfcTech.Callback<Unit>,
    ) {
        try {
            // NfcA.timeout is in milliseconds and applies to later transceive calls.
            this.tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(
        callback: NfcTech.Callback<Int>,
    ) {
        try {
            callback.onSuccess(this.tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getSak(callback: NfcTech.Callback<Short>) {
        try {
            callback.onSuccess(this.tech.sak)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getAtqa(callback: NfcTech.Callback<ByteArray>) {
        try {
            // The ATQA bytes are passed to the callback as returned, with no copy or conversion.
            val atqa = this.tech.atqa
            callback.onSuccess(atqa)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * The blocking transceive runs as an Async task rather than inline. A failure such as a lost
     * tag is logged, then reported as SYSTEM_INTERNAL_ERROR with the exception message.
     */
    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        Async.submit { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError {
                FLog.w("NfcAWrapper", null, it)
                callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message)
            }
            .start()
    }

    companion object Factory {

        /**
         * NfcA.get returns null when the tag does not support NFC-A, so callers get null instead
         * of a wrapper.
         */
        fun fromTag(tag: Tag): NfcAWrapper? {
            val tech = NfcA.get(tag)
            return tech?.let { NfcAWrapper(it) }
        }
    }

}
