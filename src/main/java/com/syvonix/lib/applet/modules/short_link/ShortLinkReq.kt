/*
 * Request body for short-link generation, carrying the long URL plus a signature over it, its
 * timestamp and its uuid.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.security.RequestSigner
import com.syvonix.lib.applet.rest.model.BaseReq

data class ShortLinkReq(
    val lUrl: String
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Signs lUrl, timestamp and uuid as key=value strings in this fixed order.
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
            *arrayOf(
                "lUrl=$lUrl",
                "timestamp=$timestamp",
                "uuid=$uuid"
            )
        )
    }
}
