package com.syvonix.lib.applet.internal.verify

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.sdkkey.SDKKeyVerifier

/**
 * The start checks of the SDK configuration, made through the SDK key: a key that does not decode
 * (such as a placeholder) passes neither check.
 */
object InitConfigVerifier {

    /**
     * The store's SDK key must belong to this app (or pass the host's external check); else the
     * start fails as "api server mismatched".
     */
    @JvmStatic
    fun verifyApiServer(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        finkey: String?
    ): Boolean {
        return SDKKeyVerifier.verifyPackageName(context, finStoreConfig, verifyHandler, finkey)
    }

    /**
     * Local and local-interface applets need, besides, a key that allows offline use.
     */
    @JvmStatic
    fun verifyOfflineAppKey(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        finkey: String?
    ): Boolean {
        return SDKKeyVerifier.verifyOfflineSdkKey(context, finStoreConfig, verifyHandler, finkey)
    }
}
