/*
 * Answers getNonBusinessDomainHtmlParams with a JSONObject of the applet's display name, avatar
 * and business-domain URL, read from the host's app info and data source.
 */
package com.syvonix.lib.applet.api.domainparams

import android.content.Context

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONException
import org.json.JSONObject

internal class DomainParamsApi(context: Context, private val host: Host) : BaseApi(context) {
    companion object {}

    override fun apis(): Array<String> = arrayOf("getNonBusinessDomainHtmlParams")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getNonBusinessDomainHtmlParams" -> sendNonBusinessParams(callback)
        }
    }

    private fun sendNonBusinessParams(callback: ICallback) {
        try {
            val result = JSONObject()
            val appInfo = host.finAppInfo
            val appName = appInfo.appTitle
            // A null or blank title falls back to appId, so a title of " " shows the id instead.
            result.put("appName", if (appName.isNullOrBlank()) appInfo.appId else appName)
            result.put("appAvatar", appInfo.appAvatar)

            val domainChecker = host.finContext.domainChecker
            // With no domain checker the URL is null. Putting null into an org.json JSONObject
            // removes the key, so the result then has no url field.
            val basedOnBusiness = domainChecker?.getDomainUrl("business")
            result.put("url", basedOnBusiness)

            callback.onSuccess(result)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
