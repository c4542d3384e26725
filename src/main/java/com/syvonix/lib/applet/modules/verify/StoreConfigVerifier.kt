package com.syvonix.lib.applet.modules.verify

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.internal.verify.InitConfigVerifier
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler

/**
 * The store's check of its config before it serves an applet: the same SDK-key check as the
 * start's api server check.
 */
object StoreConfigVerifier {

    @JvmStatic
    fun isValid(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        finkey: String?
    ): Boolean {
        return InitConfigVerifier.verifyApiServer(context, finStoreConfig, verifyHandler, finkey)
    }
}
