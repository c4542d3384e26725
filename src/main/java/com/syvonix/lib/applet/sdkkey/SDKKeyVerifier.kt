/*
 * Decides whether the configured SDK key is allowed for this app. Both internal checks take the
 * same first branch when a handler is given, the sdkKey argument is an offline key and
 * externalVerify is set. In that case verifySignature runs a nonce challenge through the handler.
 * Otherwise finStoreConfig.sdkKey is decoded and its bundle ID is compared with the app package
 * name.
 */
package com.syvonix.lib.applet.sdkkey

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.utils.CryptoUtil
import java.util.UUID

object SDKKeyVerifier {
    @JvmStatic
    fun isOfflineSdkKey(sdkKey: String?): Boolean {
        if (sdkKey.isNullOrBlank()) {
            return false
        }
        val sdkKeyInfo = SDKKeyInfo.getSdkKeyInfo(sdkKey)
        // The info is null when decoding fails, and offline is null when the key has fewer than
        // four fields; both give false.
        return sdkKeyInfo?.offline == true
    }

    internal fun verifyPackageName(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        sdkKey: String?
    ): Boolean {
        return if (verifyHandler != null && isOfflineSdkKey(sdkKey) && finStoreConfig.externalVerify) {
            verifySignature(context, finStoreConfig, verifyHandler)
        } else {
            SDKKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey)?.let { it.bundleID == context.packageName } ?: false
        }
    }

    internal fun verifyOfflineSdkKey(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        sdkKey: String?
    ): Boolean {
        return if (verifyHandler != null && isOfflineSdkKey(sdkKey) && finStoreConfig.externalVerify) {
            verifySignature(context, finStoreConfig, verifyHandler)
        } else {
            val sdkKeyInfo = SDKKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey) ?: return false
            if (sdkKeyInfo.bundleID != context.packageName) {
                return false
            }
            // Beyond the package match, the key itself must carry the offline flag.
            sdkKeyInfo.offline == true
        }
    }

    internal fun verifySignature(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler,
        testNonce: String? = null,
        testSign: String? = null,
        testEncodedNonce: String? = null
    ): Boolean {
        // 生成nonce
        val nonce = testNonce ?: UUID.randomUUID().toString()

        // 计算nonce的摘要，并用SM2公钥加密nonce后交给verifyHandler
        val coreManager = CryptoUtil.CoreManagerHolder.getCoreManager()
        // Each test argument replaces the matching generated value, so the nonce, digest and
        // ciphertext can be fixed in advance.
        val sign = testSign ?: coreManager.messageDigestBySHA(nonce)
        val encodedNonce = testEncodedNonce ?: coreManager.encodeBySM2(
            nonce,
            "kjkZvo/R3I9omyCP5lur9PabLDyj8flP7rcqHhEtpae6B/GjrnQZzluW7ptu3RxnpJf1If/JwIntygPYJNcIDQ=="
        )
        // The handler receives only the SM2-encrypted nonce and must answer with a map whose
        // "sign" equals the SHA digest of the plain nonce.
        val verifyResult = verifyHandler.verify(context, finStoreConfig, encodedNonce)

        // 取出返回的sign，并比较
        val actualSign = verifyResult?.get("sign") as? String
        // The comparison ignores letter case; a null result or a missing or non-string "sign"
        // gives false.
        return sign.equals(actualSign, true)
    }
}
