/*
 * Signs requests and hashes content with the digest named by cryptType: the SM digest from
 * CryptoUtil for "SM", MD5Utils.getMD5String for anything else. Both results are upper-cased
 * with the default locale.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.CryptoUtil
import com.syvonix.lib.applet.utils.MD5Utils
import java.util.Locale

fun signFromConfig(finAppStoreConfigJson: String, vararg params: String): String {
    val finAppStoreConfig = gSon.fromJson<FinStoreConfig>(finAppStoreConfigJson, FinStoreConfig::class.java)
    return signWithSecret(finAppStoreConfig.sdkSecret, finAppStoreConfig.cryptType, *params)
}

fun signWithSecret(sdkSecret: String, encryptionType: String, vararg params: String): String {
    // Example: params "a=1","b=2" with secret s give "a=1&b=2&secret=s" before hashing. The secret
    // is not appended when the joined text already holds "&secret=", as from a non-first param.
    var sign = params.joinToString("&")
    if (!sign.contains("&secret="))
        sign = "$sign&secret=$sdkSecret"
    val result = when (encryptionType) {
        "SM" -> CryptoUtil.CoreManagerHolder.getCoreManager().messageDigestBySM(sign)
        else -> {
            MD5Utils.getMD5String(sign)
        }
    }
    return result.uppercase(Locale.getDefault())
}

/**
 * Unlike signWithSecret, the content is hashed exactly as given, with no secret appended.
 */
fun hashContent(finAppStoreConfigJson: String, content: String): String {
    val finAppStoreConfig = gSon.fromJson<FinStoreConfig>(finAppStoreConfigJson, FinStoreConfig::class.java)
    val result = when (finAppStoreConfig.cryptType) {
        "SM" -> CryptoUtil.CoreManagerHolder.getCoreManager().messageDigestBySM(content)
        else -> {
            MD5Utils.getMD5String(content)
        }
    }
    return result.uppercase(Locale.getDefault())
}
