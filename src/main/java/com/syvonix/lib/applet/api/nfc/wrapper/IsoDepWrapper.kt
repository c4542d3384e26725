/*
 * Adapts an Android IsoDep tag to the NfcTech callback interface: a factory builds it from a Tag,
 * and each call reports exactly one outcome through onSuccess or onFail. Getters and setTimeout
 * run inline and turn any Throwable into SYSTEM_INTERNAL_ERROR with its message, while transceive
 * hands the blocking exchange to runAsync and routes its result or error to the callback.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.runAsync

internal class IsoDepWrapper private constructor(override val tech: IsoDep) : NfcTagWrapper<IsoDep>() {

    companion object IsoDepFactory {
        fun fromTag(tag: Tag): IsoDepWrapper? {
            // IsoDep.get returns null when the tag lacks this technology, so callers receive null
            // instead of a wrapper.
            return IsoDep.get(tag)?.run { IsoDepWrapper(this) }
        }
    }


    override fun getIdentifier(callback: NfcTech.Callback<ByteArray>) {
        try {
            // The historical bytes from the card's answer to select serve as the identifier for
            // this technology.
            tech.historicalBytes.also {
                callback.onSuccess(it)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }

    }

    override fun transceive(
        bytes: ByteArray,
        callback: NfcTech.Callback<ByteArray>
    ) {
        runAsync { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        try {
            // The value is in milliseconds, as Android's IsoDep timeout is, and a setter exception
            // skips onSuccess.
            this.tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }

    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            tech.maxTransceiveLength.also {
                callback.onSuccess(it)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }
}
