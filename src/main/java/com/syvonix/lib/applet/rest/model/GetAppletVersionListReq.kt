package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

/**
 * Asks the store for the versions of an applet the user may manage; appletInfo carries the api
 * server and the user id (plain or encrypted).
 */
data class GetAppletVersionListReq(
    val appId: String,
    val appletInfo: List<AppletInfoReqExt>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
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
