package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.anim.SystemDefaultAnim
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.utils.CryptoUtil
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse

/**
 * The host's applet API in the main process ([FinAppClient.appletApiManager]), over the
 * [FinAppManager] that [FinAppClient.init] makes.
 */
class AppletApiManager internal constructor() {

    private var activityTransitionAnim: Anim = SystemDefaultAnim

    /**
     * The applet that opened last.
     */
    var currentAppletId: String? = null
        internal set

    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null, componentCallback: ComponentCallback? = null) {
        val manager = FinAppClient.finAppManager
        if (manager == null) {
            callback?.onError(11012, context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init))
            return
        }
        manager.startApplet(context, request, callback, componentCallback)
    }

    /**
     * The transition played when an applet screen comes to the front or goes back.
     */
    fun setActivityTransitionAnim(anim: Anim) {
        activityTransitionAnim = anim
    }

    fun getActivityTransitionAnim(): Anim = activityTransitionAnim

    /**
     * The privacy document of an applet from the store at [apiServer]: its custom document URL
     * and the HTML of the default document.
     */
    fun getPrivacyInfo(context: Context, apiServer: String, appId: String, callback: FinSimpleCallback<PrivacyInfo>) {
        if (FinAppClient.finAppManager == null) {
            callback.onError(11012, context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init))
            return
        }
        val storeConfig = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull { it.apiServer == apiServer }
        if (storeConfig == null) {
            callback.onError(11002, context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText())
            return
        }
        RequestServices.getApi().getPrivacyInfo(gSon.toJson(storeConfig), appId)
            .enqueue(object : ApiCallback<ApiResponse<PrivacyInfoRest>> {
                override fun onResponse(call: ApiCall<ApiResponse<PrivacyInfoRest>>, response: HttpResponse<ApiResponse<PrivacyInfoRest>>) {
                    if (response.isSuccessful) {
                        val data = response.body()?.data
                        callback.onSuccess(PrivacyInfo(data?.customDocUrl, data?.htmlStr))
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                    }
                }

                override fun onFailure(call: ApiCall<ApiResponse<PrivacyInfoRest>>, t: Throwable) {
                    callback.onError(12000, context.getLocalResString(R.string.fin_applet_error_code_net_work_error))
                }
            })
    }

    /**
     * The stored info of a release applet; null before init or for an unknown applet.
     */
    fun getAppletInfo(appId: String): FinAppInfo? {
        return FinAppClient.finAppManager?.getAppInfo(appId, FinAppletType.RELEASE, false)
    }

    /**
     * The info of an applet only while it runs.
     */
    fun getAppletInfoFromRunning(appId: String): FinAppInfo? {
        if (IpcRegistry.instance.findByAppId(appId) == null) {
            return null
        }
        return getAppletInfo(appId)
    }

    /**
     * The token that stands for [originText] (a user id) in what the SDK reports.
     */
    fun generateTokenWithOriginText(originText: String): String {
        return CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(originText)
    }
}
