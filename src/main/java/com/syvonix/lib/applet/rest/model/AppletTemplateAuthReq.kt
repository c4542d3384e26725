/*
 * Request that reports template authorization entries for a mini app and user and is signed with
 * the SDK secret. generateSign first stamps the current time. It then passes five key=value
 * strings, listed in alphabetical key order, to RequestSigner.sign with the chosen encryption type
 * and stores the resulting sign.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

data class AppletTemplateAuthReq(
    val miniAppId: String,
    val userId: String,
    val source: Int,
    val list: List<TemplateReportAuthInfo>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // The timestamp is set before signing, so the timestamp value read below is the one just
        // stamped.
        setTimestamp(System.currentTimeMillis())
        setSign(
            RequestSigner.sign(
                sdkSecret = sdkSecret,
                encryptionType = encryptionType,
                requestArgs = *arrayOf(
                    "miniAppId=$miniAppId",
                    "source=$source",
                    "timestamp=$timestamp",
                    "userId=$userId",
                    "uuid=$uuid"
                )
            )
        )
    }
}
