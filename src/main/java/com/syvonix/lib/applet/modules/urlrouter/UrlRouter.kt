package com.syvonix.lib.applet.modules.urlrouter

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * Opens the applet a link of urlScheme names (from an NFC tag, a scanned code, ...). The link
 * carries the applet id as the appId query parameter (or as its last path segment), and may carry
 * the page (path), its query, and the store (apiServer; the first configured store otherwise).
 */
class UrlRouter(private val context: Context, private val urlScheme: String) {

    /** False when the link is not of urlScheme or names no applet. */
    fun route(url: String): Boolean {
        if (!url.startsWith(urlScheme, true)) return false
        val uri = Uri.parse(url)
        val appId = uri.getQueryParameter("appId") ?: uri.lastPathSegment
        if (appId.isNullOrBlank()) {
            FLog.w(TAG, "no applet in $url")
            return false
        }
        val apiServer = uri.getQueryParameter("apiServer")
            ?: FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull()?.apiServer
        if (apiServer.isNullOrBlank()) {
            FLog.w(TAG, "no store for $url")
            return false
        }
        val request = IFinAppletRequest.fromAppId(apiServer, appId)
            .setStartParams(FinAppInfo.StartParams(uri.getQueryParameter("path"), uri.getQueryParameter("query"), null, null))
        FinAppClient.appletApiManager.startApplet(context, request)
        return true
    }

    companion object {
        private const val TAG = "UrlRouter"
    }
}
