package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import okhttp3.Request

/**
 * The store credentials every store request carries; a null value leaves its header out.
 */
fun Request.Builder.addAppletHeaders(sdkKey: String?, fingerprint: String?, cryptType: String?): Request.Builder {
    sdkKey?.let { header("sdkKey", it) }
    fingerprint?.let { header("fingerprint", it) }
    cryptType?.let { header("cryptType", it) }
    return this
}

/**
 * For a request that names no store: the credentials of the first store in the SDK config, the
 * store whose server the store API client is built on. The config is read from FinAppEnv in the
 * applet process and from FinAppClient elsewhere.
 */
fun Request.Builder.addAppletHeaders(): Request.Builder {
    val appConfig = if (FinAppEnv.isAppletProcess) FinAppEnv.finAppConfig else FinAppClient.finAppConfig
    val storeConfig = appConfig?.finStoreConfigs?.firstOrNull()
    return addAppletHeaders(storeConfig?.sdkKey, storeConfig?.fingerprint, storeConfig?.cryptType)
}
