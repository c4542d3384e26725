package com.syvonix.lib.applet.security

import com.syvonix.lib.applet.network.signWithSecret

/**
 * Signs the request fields of the *Req models; the work is network/RequestSigner.kt's signWithSecret.
 */
object RequestSigner {
    fun sign(sdkSecret: String, encryptionType: String, vararg requestArgs: String): String {
        return signWithSecret(sdkSecret, encryptionType, *requestArgs)
    }
}
