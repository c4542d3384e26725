/*
 * Adapts an Android MifareUltralight tag to the NfcTech callback interface, following the same
 * pattern as the other wrappers: a null-returning factory, runAsync for transceive, and inline
 * getters whose Throwables become SYSTEM_INTERNAL_ERROR. Identifier lookup is not overridden, so
 * it falls back to NfcTech's behaviour.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.runAsync

internal class MifareUltralightWrapper private constructor(override val tech: MifareUltralight) : NfcTagWrapper<MifareUltralight>() {

    companion object MifareUltralightFactory {
        fun fromTag(tag: Tag): MifareUltralightWrapper? {
            // Yields null for tags that do not expose MifareUltralight, so the caller must check
            // before use.
            return MifareUltralight.get(tag)?.run { MifareUltralightWrapper(this) }
        }
    }


    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // The blocking tag exchange runs inside runAsync, and its bytes or error message are
        // routed to the callback.
        runAsync { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        try {
            this.tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            // This is the largest byte count one transceive accepts, letting callers size commands
            // before sending.
            tech.maxTransceiveLength.also {
                callback.onSuccess(it)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }
}
