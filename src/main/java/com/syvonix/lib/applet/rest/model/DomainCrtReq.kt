package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

/**
 * Asks the store for the domain certificates of an applet group; crts are the certificates stored
 * here, by domain, so the answer need only hold what changed.
 */
data class DomainCrtReq(
    val appId: String,
    val crts: Map<String, ValidateDomainCrtValue>?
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
