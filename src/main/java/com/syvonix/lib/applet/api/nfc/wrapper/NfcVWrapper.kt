package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.NfcV

import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.Workers

class NfcVWrapper private constructor(
    private val technology: NfcV) : NfcTagWrapper<NfcV>() {

    override fun getTechnology(): NfcV {
        return technology
    }

    override fun getMaxLength(callback: Callback<Int>) {
        try {
            callback.onSuccess(technology.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcVWrapper", null, t)
            callback.onFailure(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        // not supported
        callback.onSuccess(Unit)
    }

    override fun transceive2(bytes: ByteArray, callback: Callback<ByteArray>) {
        Workers.runAsync {
            technology.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onError {
            callback.onFailure(NfcError.SYSTEM_INTERNAL_ERROR, it.message)
        }.start()
    }

    companion object Factory {

        fun fromTag(tag: Tag): NfcVWrapper? {
            val technology = NfcV.get(tag) ?: return null
            return NfcVWrapper(technology)
        }

    }

}
