package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.StartAppletDecryptInfo

/**
 * Starts an applet from encrypted start info (as an applet code carries it): which store, which
 * applet or code, of which type, and at which page.
 */
class DecryptFinAppletRequest(val info: String) : IFinAppletRequest() {

    /**
     * The decryption: on success the start info ([second]); on failure an error code ([third])
     * and the string resource of its message ([fourth]).
     */
    class DecryptResult(
        val isSuccess: Boolean,
        val second: StartAppletDecryptInfo?,
        val third: Int?,
        val fourth: Int?
    )

    override val type: Type = Type.DECRYPT

    private var decryptInfo: StartAppletDecryptInfo? = null

    fun decryptWith(decryptor: FinAppletInfoDecryptor): DecryptResult {
        val result = decryptor.decrypt(info)
        decryptInfo = result.second
        return result
    }

    /**
     * After [decryptWith]: the applet, its type and version, and the page of the start info.
     */
    internal override fun toFinAppInfo(): FinAppInfo {
        val info = super.toFinAppInfo()
        val decrypted = decryptInfo ?: return info
        info.appId = decrypted.appId
        info.codeId = decrypted.codeId
        info.appType = decrypted.type
        info.sequence = decrypted.sequence ?: -1
        info.isFromManager = decrypted.isFromManager
        decrypted.startParams?.let {
            info.startParams = FinAppInfo.StartParams(it.path, it.query, null, null)
        }
        return info
    }
}
