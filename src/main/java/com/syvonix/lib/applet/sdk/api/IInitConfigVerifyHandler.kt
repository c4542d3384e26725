/*
 * Verifies a FinStoreConfig against a nonce and returns a nullable map of results.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig

interface IInitConfigVerifyHandler {

    fun verify(context: Context, finStoreConfig: FinStoreConfig, nonce: String): Map<String, Any?>?
}
