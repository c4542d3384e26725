/*
 * Adapts Android NfcB to NfcTech: it reads the max transceive length directly, runs transceive
 * through Async, and reports every outcome through the callback. Instances come only from
 * Factory.fromTag.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.NfcB
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.Async

internal class NfcBWrapper private constructor(override val tech: NfcB) : NfcTagWrapper<NfcB>() {

    /**
     * Reports success for any timeout value without touching the tag.
     */
    override fun setTimeout(
        timeout: Int,
        callback: NfcTech.Callback<Unit>,
    ) {
        // not support
        callback.onSuccess(Unit)
    }

    override fun getMaxTransceiveLength(
        callback: NfcTech.Callback<Int>,
    ) {
        try {
            callback.onSuccess(this.tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcBWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        Async.submit { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

    companion object Factory {

        /**
         * Returns null when NfcB.get finds no NFC-B support on the tag.
         */
        fun fromTag(tag: Tag): NfcBWrapper? {
            val tech = NfcB.get(tag)
            return tech?.let { NfcBWrapper(it) }
        }
    }
}
