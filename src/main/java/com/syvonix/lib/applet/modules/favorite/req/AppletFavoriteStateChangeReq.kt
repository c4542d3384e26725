/*
 * Request body for changing an applet's favorite state. generateSign stamps the current time, then
 * signs appId, currentUserId, encryptedUserId, timestamp and uuid in that fixed order.
 */
package com.syvonix.lib.applet.modules.favorite.req

import com.syvonix.lib.applet.rest.model.BaseReq
import com.syvonix.lib.applet.security.RequestSigner

data class AppletFavoriteStateChangeReq(
    val appId: String,
    val currentUserId: String,
    val encryptedUserId: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // The timestamp is set before signing because it is one of the signed fields, so each call
        // refreshes both together.
        timestamp = System.currentTimeMillis()
        sign = RequestSigner.sign(
            sdkSecret, encryptionType, *arrayOf(
                "appId=$appId",
                "currentUserId=$currentUserId",
                "encryptedUserId=$encryptedUserId",
                "timestamp=${timestamp}",
                "uuid=$uuid"
            )
        )
    }
}
