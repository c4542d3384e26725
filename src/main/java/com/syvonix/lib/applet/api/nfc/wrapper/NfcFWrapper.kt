/*
 * Adapts Android NfcF to NfcTech. Timeout and max transceive length act directly on the tag, with
 * any Throwable logged and reported as SYSTEM_INTERNAL_ERROR. transceive runs through Async.
 * Instances come only from Factory.fromTag.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.NfcF
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.Async

internal class NfcFWrapper private constructor(override val tech: NfcF) : NfcTagWrapper<NfcF>() {

    override fun setTimeout(
        timeout: Int,
        callback: NfcTech.Callback<Unit>,
    ) {
        try {
            // Assigns NfcF.timeout, in milliseconds, for later transceive calls.
            this.tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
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
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * The blocking exchange is submitted to Async; its response bytes or error message reach the
     * callback, and errors are not logged.
     */
    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        Async.submit { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

    companion object Factory {

        /**
         * NfcF.get returns null for a tag without NFC-F support, so fromTag returns null too.
         */
        fun fromTag(tag: Tag): NfcFWrapper? {
            val tech = NfcF.get(tag)
            return tech?.let { NfcFWrapper(it) }
        }
    }
}
