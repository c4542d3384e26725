package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

/**
 * Asks the store for one version (sequence) of an applet, for the given user.
 */
data class AppletInfoVersionReq(
    val appId: String,
    val version: Int,
    val userId: String
) : BaseReq() {

    /**
     * Signs the fields in alphabetical key order with the current timestamp and uuid, so the uuid
     * must be set before the call.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
            "appId=$appId",
            "timestamp=$timestamp",
            "userId=$userId",
            "uuid=$uuid",
            "version=$version"
        )
    }
}
