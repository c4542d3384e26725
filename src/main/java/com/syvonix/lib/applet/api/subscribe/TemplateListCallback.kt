/*
 * Handles the template-list request for subscription settings and replies with a JSON object whose
 * subscriptionsSetting key holds a settings object. On success the caller's settingsData is
 * extended with an itemSettings map of template ID to authorization result; when the list is
 * missing, settingsData is attached unchanged. Network errors and unsuccessful responses attach
 * failSettings to failData instead, and that payload is delivered through onSuccess of
 * failCallback, so callers receive settings either way.
 */
package com.syvonix.lib.applet.api.subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp

import org.json.JSONObject

class TemplateListCallback(
    val successData: JSONObject,
    val settingsData: JSONObject,
    val successCallback: ICallback,
    val failData: JSONObject,
    val failSettings: JSONObject,
    val failCallback: ICallback
) : Callback<ApiResponse<AppletTemplateListResp>> {
    override fun onFailure(call: Call<ApiResponse<AppletTemplateListResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        failData.put("subscriptionsSetting", failSettings)
        failCallback.onSuccess(failData)
    }

    override fun onResponse(
        call: Call<ApiResponse<AppletTemplateListResp>>,
        response: Response<ApiResponse<AppletTemplateListResp>>
    ) {
        if (response.isSuccessful()) {
            val apiResponse = response.body() as ApiResponse<AppletTemplateListResp>
            val resp = apiResponse.data
            val list = resp?.list
            // A null list, including a null data field, still counts as success but carries no
            // itemSettings.
            if (list == null) {
                successData.put("subscriptionsSetting", settingsData)
                successCallback.onSuccess(successData)
            } else {
                val itemSettings = JSONObject()
                for (bean in list) {
                    // Templates without an ID are dropped; for a repeated ID, put overwrites, so
                    // the last entry wins.
                    if (bean.messageTemplateId.isEmpty()) continue
                    // 根据权限状态更新其数值
                    bean.updateAuthResult()
                    itemSettings.put(bean.messageTemplateId, bean.authResult)
                }
                settingsData.put("itemSettings", itemSettings)
                successData.put("subscriptionsSetting", settingsData)
                successCallback.onSuccess(successData)
            }
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            Throwable(error.errorMsg.ifBlank { error.bodyError })
            failData.put("subscriptionsSetting", failSettings)
            failCallback.onSuccess(failData)
        }
    }

}
