/*
 * Requests a short link for an applet URL from the store's API server and hands back either the
 * link or an error message through callbacks. The single lazily created instance reads the host's
 * store config, builds a signed JSON POST with applet headers, and enqueues it on the host's HTTP
 * client. Both outcomes are posted through MainHandler rather than invoked on the network callback
 * thread. Calls stay in the shared requests Vector while they are in flight.
 */
package com.syvonix.lib.applet.modules.short_link

import okhttp3.Callback
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addAppletHeaders
import com.syvonix.lib.applet.utils.MainHandler

import java.io.IOException
import java.util.Vector

import kotlin.LazyThreadSafetyMode

import org.json.JSONObject

class ShortLinkManager private constructor() {
    companion object {
        private const val API_PATH_REQUEST_SHORT_LINK =
            "open-api/app/short-chain/generate" // 添加短链

        @JvmStatic
        val instance: ShortLinkManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ShortLinkManager()
        }
    }

    private val requests = Vector<Call>()

    fun requestShortLink(
        originLink: String,
        host: Host,
        onResponse: (link: String) -> Unit,
        onFailure: (msg: String) -> Unit
    ) {
        val finGetContext = host.finContext
        val finStoreConfig = host.finAppInfo.finStoreConfig
        val req = ShortLinkReq(originLink).also {
            // Signing happens before gSon.toJson below, so the computed sign is part of the
            // serialized body.
            it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }
        val url = "${finStoreConfig.apiServer}/api/v1/mop/$API_PATH_REQUEST_SHORT_LINK"
        val request = Request.Builder()
            .url(url)
            .addAppletHeaders(
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    gSon.toJson(req)
                )
            )
            .build()
        val call = finGetContext.okHttpUtil.newCall(request)
        // Every enqueued call is tracked in the synchronized Vector; it is removed once the call
        // fails or its response has been handled.
        requests.add(call)
        call.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                MainHandler.get().post {
                    // A null exception message falls back to the literal "error".
                    onFailure.invoke(e.localizedMessage ?: "error")
                }
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body becomes an empty string, which makes the JSONObject
                    // constructor throw, so it is handled by the catch branch.
                    val content = response.body()?.string() ?: ""
                    val json = JSONObject(content)
                    val data: JSONObject? = json.optJSONObject("data")
                    var sUrl = data?.optString("sUrl") ?: ""
                    // The server returns a path rather than a full URL, so it is prefixed with
                    // apiServer; for example, "/s/ab" on apiServer "srv" becomes "srv/s/ab".
                    if (sUrl.isNotEmpty()) {
                        sUrl = "${finStoreConfig.apiServer}$sUrl"
                    }
                    MainHandler.get().post {
                        // A missing data object or an empty sUrl is reported as a failure, not as
                        // an empty link.
                        if (sUrl.isEmpty()) {
                            onFailure.invoke("error")
                        } else {
                            onResponse.invoke(sUrl)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    MainHandler.get().post {
                        onFailure.invoke(e.localizedMessage ?: "error")
                    }
                } finally {
                    // Because this is in finally, the call leaves the tracking list even when
                    // parsing throws.
                    requests.remove(call)
                }
            }
        })
    }
}
