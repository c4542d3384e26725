package com.syvonix.lib.applet.main

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

/**
 * Resolves a scanned applet code (a URL of one of the configured stores) to its start info: the
 * store gives the code's encrypted start info, which is then decrypted. After [release] no answer
 * is delivered any more.
 */
class AppletDecryptHelper(finAppConfig: FinAppConfig) {

    private val decryptor = FinAppletInfoDecryptor(finAppConfig)

    @Volatile
    private var released = false

    fun decrypt(context: Context, finAppConfig: FinAppConfig, qrCode: String, callback: FinSimpleCallback<StartAppletDecryptInfo>) {
        decryptor.decryptQrCode(context, qrCode, finAppConfig.finStoreConfigs, object : FinCallback<String> {
            override fun onSuccess(result: String) {
                if (released) return
                val decrypted = decryptor.decrypt(result)
                val info = decrypted.second
                if (decrypted.isSuccess && info != null) {
                    callback.onSuccess(info)
                } else {
                    callback.onError(decrypted.third ?: -1, decrypted.fourth?.let { context.getString(it) })
                }
            }

            override fun onError(code: Int, error: String?) {
                if (!released) callback.onError(code, error)
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
    }

    fun release() {
        released = true
    }
}
