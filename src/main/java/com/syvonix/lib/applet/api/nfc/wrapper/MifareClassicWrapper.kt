/*
 * Adapts an Android MifareClassic tag to the NfcTech callback interface, built through a factory
 * that yields null for tags without this technology. No identifier lookup is overridden here, so
 * that call keeps whatever NfcTech provides. Timeout and length queries answer inline and report
 * any Throwable as SYSTEM_INTERNAL_ERROR.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.runAsync

internal class MifareClassicWrapper private constructor(override val tech: MifareClassic) : NfcTagWrapper<MifareClassic>() {

    companion object MifareClassicFactory {
        fun fromTag(tag: Tag): MifareClassicWrapper? {
            return MifareClassic.get(tag)?.run { MifareClassicWrapper(this) }
        }
    }


    override fun transceive(
        bytes: ByteArray,
        callback: NfcTech.Callback<ByteArray>
    ) {
        // Raw commands go to the tag through runAsync; the returned bytes, or the thrown error's
        // message, reach the callback from its handlers.
        runAsync { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        try {
            // Any exception from the setter skips onSuccess and becomes a failure carrying its
            // message.
            this.tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareClassicWrapper", null, t)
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
            FLog.w("MifareClassicWrapper", null, t)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }
}
