package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

/**
 * Asks the store which version of an applet this user gets, given the host's gray-version
 * conditions.
 */
data class GrayAppletVersionReq(
    val appId: String,
    val configs: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {

    /**
     * The older signature of the plain request: app id and timestamp, without the uuid.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
            "appId=$appId",
            "timestamp=$timestamp"
        )
    }

    /**
     * The signature of the encrypted request, which also covers the uuid the answer must carry
     * back; the uuid must be set before the call.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
            "appId=$appId",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
