package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.utils.CryptoUtil
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse

/**
 * Reads encrypted applet start info: the info an applet code resolves to at its store, and the
 * start info itself (the SDK's content codec over JSON).
 */
class FinAppletInfoDecryptor(private val finAppConfig: FinAppConfig) {

    /**
     * Decrypts start info to [StartAppletDecryptInfo]; what does not decrypt or parse fails with
     * 12008. Text without the core's "__&SM&__" mark (as the store gives it) gets it added.
     */
    fun decrypt(info: String): DecryptFinAppletRequest.DecryptResult {
        val crypt = if (info.startsWith("__&SM&__")) info else "__&SM&__$info"
        val decryptInfo = try {
            val json = CryptoUtil.CoreManagerHolder.getCoreManager().decodeContentBySM(crypt)
            if (json.isNullOrBlank()) null else gSon.fromJson(json, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            null
        }
        return if (decryptInfo != null) {
            DecryptFinAppletRequest.DecryptResult(true, decryptInfo, null, null)
        } else {
            DecryptFinAppletRequest.DecryptResult(false, null, 12008, R.string.fin_applet_data_decrypt_failure)
        }
    }

    /**
     * Asks the store whose server the applet code points at for the code's encrypted start info;
     * a code of no configured store fails with 11002.
     */
    fun decryptQrCode(context: Context, qrCode: String, finStoreConfigs: List<FinStoreConfig>?, callback: FinCallback<String>) {
        val host = Uri.parse(qrCode).host
        val storeConfig = finStoreConfigs?.firstOrNull { !host.isNullOrEmpty() && Uri.parse(it.apiServer).host == host }
        if (storeConfig == null) {
            callback.onError(11002, context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                .replaceAppletText(finAppConfig.appletText))
            return
        }
        RequestServices.getApi().getAppletInfoByQrCode(gSon.toJson(storeConfig), qrCode)
            .enqueue(object : ApiCallback<ApiResponse<String>> {
                override fun onResponse(call: ApiCall<ApiResponse<String>>, response: HttpResponse<ApiResponse<String>>) {
                    val info = response.body()?.data
                    if (response.isSuccessful && !info.isNullOrEmpty()) {
                        callback.onSuccess(info)
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                    }
                }

                override fun onFailure(call: ApiCall<ApiResponse<String>>, t: Throwable) {
                    callback.onError(12000, context.getLocalResString(R.string.fin_applet_error_code_net_work_error))
                }
            })
    }
}
