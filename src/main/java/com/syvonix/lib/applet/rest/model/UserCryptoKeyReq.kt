/*
 * Carries an app id plus either a plain or an encrypted user id, and signs them with RequestSigner
 * along with the inherited timestamp and uuid.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty

/**
 *@Description 用户加密密钥请求参数
 */
data class UserCryptoKeyReq(
        private val appId: String,
        //明文用户id
        private val userId: String?,
        //加密用户id
        private val encryptedUserId: String?
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = when {
            // The encrypted id takes precedence: when it is non-empty, the plain userId is left
            // out of the signature.
            encryptedUserId.isNotNullOrEmpty() -> {
                RequestSigner.sign(
                    sdkSecret,
                    encryptionType,
                    *arrayOf(
                        "appId=$appId",
                        "encryptedUserId=$encryptedUserId",
                        "timestamp=$timestamp",
                        "uuid=$uuid"
                    )
                )
            }
            else -> {
                // Reached when encryptedUserId is null or empty; a null userId is signed as the
                // text "null". The pairs stay in alphabetical key order, as in the other branch.
                RequestSigner.sign(
                    sdkSecret,
                    encryptionType,
                    *arrayOf(
                        "appId=$appId",
                        "timestamp=$timestamp",
                        "userId=$userId",
                        "uuid=$uuid"
                    )
                )
            }
        }
    }
}
