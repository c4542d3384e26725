package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

/**
 * Asks the store for the gray versions of several applets at once.
 */
data class GrayAppletVersionBatchReq(
    val list: List<GrayAppletVersionBatchReqListItem>,
    val exp: Exp
) : BaseReq() {

    /**
     * The older signature of the plain request: the timestamp, without the uuid.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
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
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
