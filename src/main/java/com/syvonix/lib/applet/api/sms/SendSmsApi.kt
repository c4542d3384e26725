/*
 * Opens the device's SMS composer with a recipient and a prefilled body for the sendSms call. It
 * reports success once the composer activity starts, or failure if it cannot be launched.
 */
package com.syvonix.lib.applet.api.sms

import android.content.Intent
import android.net.Uri

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOkWithErrNumber
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

class SendSmsApi(
    private val host: Host
) : BaseApi(host.activity) {

    companion object {
        private const val API_SEND_SMS = "sendSms"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_SEND_SMS -> sendSms(param, callback)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_SEND_SMS)
    }

    private fun sendSms(param: JSONObject, callback: ICallback) {
        val phoneNumber = param.optString("phoneNumber")
        val content = param.optString("content")
        // A missing phoneNumber or content becomes an empty string, so an absent number still
        // launches the composer with smsto: and no recipient.
        val intent = Intent("android.intent.action.SENDTO", Uri.parse("smsto:$phoneNumber"))
        intent.putExtra("sms_body", content)
        try {
            host.activity.startActivity(intent)
            callback.onSuccess(apiOkWithErrNumber(API_SEND_SMS))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail(apiFail(API_SEND_SMS, "not support send sms"))
        }
    }
}
