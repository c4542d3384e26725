/*
 * Declares the Retrofit calls the SDK makes to the applet store. Each method only builds a Call,
 * which the caller must enqueue or execute. Every answer comes wrapped in ApiResponse. Where a
 * plain and an encrypted method share a path, they differ in the scope client used and in the
 * EncryptInfo wrapper around the data. Query parameters typed String? are left out of the url when
 * null, as Retrofit does for null query values.
 */
package com.syvonix.lib.applet.api2

import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskOldUploadResponse
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.AppletTemplateAuthReq
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The store API. Paths are relative to the scope's base: `<apiServer>/api/v1/mop/` for the app
 * scope, `<apiServer>/api/v2/mop/` for the global scope, which serves the encrypted forms (their
 * data is an EncryptInfo). The first argument of every call is the FinStoreConfig as JSON; it
 * travels in the header that StoreConfigInterceptor reads and removes.
 */
interface FavoriteApi {

    companion object {
        /**
         * The header name under which every method below passes the store config JSON.
         */
        const val STORE_CONFIG_HEADER = "fin-applet-store-config-json"
    }

    /**
     * Applet info for a start; hashcode and mopQrCodeSign are optional and drop out of the url
     * when null.
     */
    @POST("runtime/app/info")
    fun getAppletInfo(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Query("mopQrCodeSign") mopQrCodeSign: String?,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Same path and arguments as getAppletInfo; only the data comes back inside EncryptInfo.
     */
    @POST("runtime/app/info")
    fun getEncryptedAppletInfo(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Query("mopQrCodeSign") mopQrCodeSign: String?,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * One version of an applet, with appId and version sent in the query.
     */
    @GET("runtime/app/version-info")
    fun getAppletInfoByVersion(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("appId") appId: String,
        @Query("version") version: Int
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * The encrypted form posts an AppletInfoVersionReq body in place of the appId and version
     * query.
     */
    @POST("runtime/app/version-info")
    fun getEncryptedAppletInfoByVersion(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * The gray version the store picks for this device and request; hashcode is optional.
     */
    @POST("runtime/app/gray-version")
    fun getGrayAppletVersion(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Same request as getGrayAppletVersion, answered with EncryptInfo data.
     */
    @POST("runtime/app/gray-version")
    fun getEncryptedGrayAppletVersion(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Gray versions of several applets in one request.
     */
    @POST("runtime/app/gray-version/batch")
    fun grayAppletVersionBatch(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Body req: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    /**
     * Same path and body as grayAppletVersionBatch, answered with EncryptInfo data.
     */
    @POST("runtime/app/gray-version/batch")
    fun grayAppletVersionBatchEncrypted(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Body req: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * Latest basic package for an organization; the organId query takes its value from the groupId
     * argument.
     */
    @GET("runtime/latest-basic-pack")
    fun getFrameworkInfo(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("organId") groupId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * Encrypted form of getFrameworkInfo, which also sends a uuid query.
     */
    @GET("runtime/latest-basic-pack")
    fun getFrameworkInfoEncrypted(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("deviceId") deviceId: String,
        @Query("organId") groupId: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("uuid") uuid: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Favorite state of one applet for a user, who is named both plainly and by encryptedUserId.
     */
    @GET("runtime/favorite/state")
    fun syncFavorites(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptUserId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Add and remove take the same request type and differ only in path.
     */
    @POST("runtime/favorite/add")
    fun addFavorite(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("runtime/favorite/remove")
    fun removeFavorite(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * One page of the user's favorites, chosen by page and size.
     */
    @GET("runtime/favorite/list")
    fun getFavoriteList(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptUserId: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * sliceCount, index and originId go in the query; the file itself goes as the multipart part.
     */
    @Multipart
    @POST("runtime/netdisk/upload")
    fun uploadFile(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("sliceCount") sliceCount: Int,
        @Query("index") index: Int,
        @Query("originId") originId: String,
        @Part body: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    /**
     * Uploads a single part, with no slice arguments.
     */
    @Multipart
    @POST("runtime/netdisk/upload-legacy")
    fun uploadFileLegacy(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Part body: MultipartBody.Part
    ): Call<ApiResponse<NetDiskOldUploadResponse>>

    /**
     * Feedback submission; the answer's data is left untyped.
     */
    @POST("runtime/feedback")
    fun submitFeedback(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body req: FeedbackReq
    ): Call<ApiResponse<Any>>

    /**
     * Asks the store for the user crypto key described by the request.
     */
    @POST("runtime/user-crypto-key")
    fun requestUserKey(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body req: UserCryptoKeyReq
    ): Call<ApiResponse<UserCryptoKeyResp>>

    /** The domain certificates of an applet; data is the encoded DomainCrtListResp. */
    @POST("runtime/domain-crt")
    fun request(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body req: DomainCrtReq
    ): Call<ApiResponse<String>>

    /**
     * Applets bound to the app, filtered by appClass, appStatus and containForbidden, and paged by
     * pageNo and pageSize.
     */
    @GET("runtime/bind-applets")
    fun getBindApplets(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("appClass") appClass: String,
        @Query("appStatus") appStatus: Int,
        @Query("containForbidden") containForbidden: Boolean,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FetchBindAppletResponse>>

    /**
     * Applets matching the search text.
     */
    @GET("runtime/search-applets")
    fun searchApplets(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("text") text: String
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * Applet info parsed from the given qrCode.
     */
    @GET("runtime/wx-qrcode/app-id")
    fun getAppIdByWXQrCode(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("qrCode") qrCode: String
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * Privacy settings of one applet.
     */
    @GET("runtime/privacy/setting")
    fun getPrivacySetting(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("appId") appId: String
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * Privacy info of one applet.
     */
    @GET("runtime/privacy/info")
    fun getPrivacyInfo(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("appId") appId: String
    ): Call<ApiResponse<PrivacyInfoRest>>

    /** The licence, SM2-encrypted with the given public key. */
    @GET("runtime/license/check")
    fun getLicenseConfig(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("publicKey") publicKey: String
    ): Call<ApiResponse<String>>

    /** The encrypted start info behind an applet QR code. */
    @GET("runtime/qrcode/info")
    fun getAppletInfoByQrCode(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("qrCode") qrCode: String
    ): Call<ApiResponse<String>>

    /** Sent to the store's apmServer: StoreConfigInterceptor routes this path there. */
    @POST("runtime/data-report/apm/private")
    fun reportPrivateApm(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body report: Any
    ): Call<ApiResponse<Any>>

    /**
     * A batch of report events; the body is serialized by the configured converter as given.
     */
    @POST("runtime/data-report/event")
    fun reportEvents(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body events: Any
    ): Call<ApiResponse<Any>>

    /** The applet's subscribe-message templates with the user's channel states. */
    @GET("runtime/subscribe/template-list")
    fun getTemplateList(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String
    ): Call<ApiResponse<AppletTemplateListResp>>

    /** The user's answers to templates; data is templateId -> 1 accepted, 2 refused, 3 banned. */
    @POST("runtime/subscribe/template-auth")
    fun reportTemplateAuth(
        @Header(STORE_CONFIG_HEADER) json: String,
        @Body req: AppletTemplateAuthReq
    ): Call<ApiResponse<Map<String, Int>>>
}
