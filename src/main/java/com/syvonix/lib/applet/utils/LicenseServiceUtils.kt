/*
 * Thin wrappers that pass digest, SM2 key and SM2 decryption requests to the core manager from
 * CryptoUtil.CoreManagerHolder and return its results unchanged.
 */
package com.syvonix.lib.applet.utils

object LicenseServiceUtils {
    fun messageDigestSha256(data: String): String {
        return CryptoUtil.CoreManagerHolder.getCoreManager().messageDigestBySHA(data)
    }

    fun getSM2Key(): Map<String, String> {
        return CryptoUtil.CoreManagerHolder.getCoreManager().sM2Key
    }

    fun decodeBySM2(data: String, base64PrivateKey: String): String {
        return CryptoUtil.CoreManagerHolder.getCoreManager().decodeBySM2(data, base64PrivateKey)
    }
}
