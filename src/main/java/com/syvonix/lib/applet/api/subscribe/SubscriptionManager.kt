package com.syvonix.lib.applet.api.subscribe

import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.AppletTemplateAuthReq
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.rest.model.TemplateReportAuthInfo
import retrofit2.Callback

/**
 * The applet's subscribe-message templates on the store: the list with the user's channel states,
 * and the user's answers to a subscribe dialog. One subscribe request runs at a time.
 */
class SubscriptionManager(private val host: Host) {

    companion object {
        /** The answers come from the applet's subscribe dialog. */
        private const val SOURCE_APPLET = 1
    }

    @Volatile
    private var subscribing = false

    fun isSubscribing(): Boolean = subscribing

    fun setSubscribing(subscribing: Boolean) {
        this.subscribing = subscribing
    }

    fun getTemplateList(callback: Callback<ApiResponse<AppletTemplateListResp>>) {
        RequestServices.getAppScope()
            .getTemplateList(gSon.toJson(host.finAppInfo.finStoreConfig), host.appId, host.finAppConfig.userId.orEmpty())
            .enqueue(callback)
    }

    /**
     * Reports each template's answer ("accept" 1, else 2) with the channels left on;
     * [onSuccess] gets the status the store keeps for each template.
     */
    fun submitTemplateAuthResults(
        list: List<TemplateInfo>,
        onSuccess: (Map<String, Int>?) -> Unit,
        onError: (Throwable, ApiError?) -> Unit
    ) {
        val storeConfig = host.finAppInfo.finStoreConfig
        val req = AppletTemplateAuthReq(
            host.appId,
            host.finAppConfig.userId.orEmpty(),
            SOURCE_APPLET,
            list.map { template ->
                TemplateReportAuthInfo(
                    template.messageTemplateId,
                    if (template.authResult == "accept") 1 else 2,
                    template.authorizationType,
                    template.channels.filter { it.channelStatus == 1 }.map { it.channelCode }
                )
            }
        ).apply { generateSign(storeConfig.sdkSecret, storeConfig.cryptType) }
        RequestServices.getAppScope()
            .reportTemplateAuth(gSon.toJson(storeConfig), req)
            .enqueue(ScopeSettingsCallback(onSuccess, onError))
    }
}
