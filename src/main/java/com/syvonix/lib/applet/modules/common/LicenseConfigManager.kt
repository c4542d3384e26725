package com.syvonix.lib.applet.modules.common

import android.app.Application
import android.content.Context
import com.google.gson.annotations.SerializedName
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.sdkkey.SDKKeyInfo
import com.syvonix.lib.applet.utils.LicenseServiceUtils
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse

/**
 * The licence of one store. When the store's SDK key asks for a licence from the server, the
 * licence is requested with a new SM2 public key; the server answers with the licence encrypted
 * for that key and signed with its SHA-256 digest. A licence that decrypts and matches its digest
 * is kept and stored; otherwise the licence stored before (if any) stands. Without a licence
 * nothing is valid.
 */
class LicenseConfigManager(
    private val application: Application,
    private val finStoreConfig: FinStoreConfig
) {

    interface OnCheckFinishedListener {
        /**
         * [localLicenseExists]: a licence is held after the check; [isRemote]: the server was
         * asked.
         */
        fun onFinished(localLicenseExists: Boolean, isRemote: Boolean)
    }

    private class SignedLicense(
        @SerializedName("content") val content: String?,
        @SerializedName("sign") val sign: String?
    )

    private class License(
        @SerializedName("apiUrls") val apiUrls: List<String>?,
        @SerializedName("androidEnable") val androidEnable: Boolean,
        @SerializedName("deviceIds") val deviceIds: List<String>?,
        @SerializedName("appStoreNum") val appStoreNum: Int
    )

    private val preferences by lazy {
        application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    @Volatile
    private var license: License? = null

    fun checkLicense(listener: OnCheckFinishedListener? = null) {
        val local = readLicense(preferences.getString(finStoreConfig.storeName, null))
        license = local
        val sdkKeyInfo = SDKKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey)
        if (sdkKeyInfo == null || !sdkKeyInfo.isLicenseConfigValid()) {
            // The key asks for no licence from the server: only a stored licence counts.
            listener?.onFinished(local != null, false)
            return
        }
        val keys = LicenseServiceUtils.getSM2Key()
        RequestServices.getApi().getLicenseConfig(gSon.toJson(finStoreConfig), keys["publicKey"].orEmpty())
            .enqueue(object : ApiCallback<ApiResponse<String>> {
                override fun onResponse(call: ApiCall<ApiResponse<String>>, response: HttpResponse<ApiResponse<String>>) {
                    val data = if (response.isSuccessful) response.body()?.data else null
                    val signed = data?.let { decrypt(it, keys["privateKey"].orEmpty()) }
                    val remote = readLicense(signed)
                    if (remote != null) {
                        preferences.edit().putString(finStoreConfig.storeName, signed).apply()
                        license = remote
                    } else {
                        FLog.w(TAG, "license of ${finStoreConfig.apiServer} refused")
                    }
                    listener?.onFinished(license != null, true)
                }

                override fun onFailure(call: ApiCall<ApiResponse<String>>, t: Throwable) {
                    FLog.e(TAG, "license request failed", t)
                    listener?.onFinished(license != null, true)
                }
            })
    }

    private fun decrypt(data: String, privateKey: String): String? {
        return try {
            LicenseServiceUtils.decodeBySM2(data, privateKey)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A signed licence counts only when its content matches its digest.
     */
    private fun readLicense(signedJson: String?): License? {
        if (signedJson.isNullOrEmpty()) return null
        return try {
            val signed = gSon.fromJson(signedJson, SignedLicense::class.java) ?: return null
            val content = signed.content ?: return null
            if (!LicenseServiceUtils.messageDigestSha256(content).equals(signed.sign, true)) {
                return null
            }
            gSon.fromJson(content, License::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun isLicenseValid(): Boolean = license != null

    fun isApiUrlValid(): Boolean {
        val apiServer = finStoreConfig.apiServer.trimEnd('/')
        return license?.apiUrls?.any { it.trimEnd('/') == apiServer } == true
    }

    fun isAndroidDeviceEnable(): Boolean = license?.androidEnable == true

    /**
     * A licence without a device list allows every device.
     */
    fun isDeviceAllowed(): Boolean {
        val deviceIds = license?.deviceIds ?: return license != null
        return deviceIds.isEmpty() || DeviceIdManager(application).getDeviceId() in deviceIds
    }

    fun getAppStoreNum(): Int = license?.appStoreNum ?: 0

    companion object {
        private const val TAG = "LicenseConfigManager"
        private const val PREFERENCE_NAME = "fin_applet_license_config"
    }
}
