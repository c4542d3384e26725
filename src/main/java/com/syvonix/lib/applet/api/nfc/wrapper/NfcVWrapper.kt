/*
 * Wraps an NfcV tag technology behind the shared tag-wrapper interface and reports every result
 * through callbacks. It is built only through fromTag. Transceive runs off the caller's thread,
 * and errors from both the length query and the exchange are reported as SYSTEM_INTERNAL_ERROR.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.NfcV

import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.Workers

internal class NfcVWrapper private constructor(
    private val technology: NfcV) : NfcTagWrapper<NfcV>() {

    override val tech: NfcV
        get() = technology

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            callback.onSuccess(technology.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcVWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        // not supported
        callback.onSuccess(Unit)
    }

    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // NfcV.transceive is blocking I/O, so it runs on a worker thread and its result or
        // exception is routed to the callback.
        Workers.runAsync {
            technology.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onError {
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message)
        }.start()
    }

    companion object Factory {

        fun fromTag(tag: Tag): NfcVWrapper? {
            // Returns null when the tag does not support NfcV.
            val technology = NfcV.get(tag) ?: return null
            return NfcVWrapper(technology)
        }

    }

}
