package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

/**
 * Asks the store for the current info of an applet, by its code id and type; ext carries the user
 * id (plain or encrypted). configs are the host's gray-version conditions; the loader sends none.
 */
data class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val configs: List<GrayAppletVersionConfig>,
    val ext: List<AppletInfoReqExt>,
    val appType: String
) : BaseReq() {

    /**
     * Signs the plain fields in alphabetical key order with the current timestamp and uuid, so the
     * uuid must be set before the call.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
            "apiServer=$apiServer",
            "appType=$appType",
            "codeId=$codeId",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
