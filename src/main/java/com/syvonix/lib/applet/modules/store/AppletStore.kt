/*
 * Runs the applet store for one store configuration. It checks that an applet may launch, installs
 * frameworks and applets from local offline archives, and asks the server for batch version info
 * to decide which cached applets to download again. An offline preload unzips a password-protected
 * archive into the cache directory and reads a JSON descriptor. It then copies or installs the
 * payload, deletes the unzip folder and reports through a FinCallback. A batch download signs a
 * request, sends it through Retrofit (encrypted or plain) and passes the reply to
 * GrayVersionBatchHandler, which calls checkFinAppletForUpdate for each applet and collects the
 * AppletDownLoadInfo results. In waiting mode that handler runs on its own thread, because
 * checkFinAppletForUpdate blocks on CountDownLatch instances until the download callbacks fire;
 * downloaded files then flow back through AppletUpdateCallback into the DomainCrtDatabase caches.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.ext.orElse
import android.app.Application
import android.content.Context
import android.util.Log
import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.DeviceIdManager
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.modules.gray.GrayVersionConfigs
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.PrivateReporter
import com.syvonix.lib.applet.modules.verify.StoreConfigVerifier
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.remote.api.AppletApis
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.appinfo.PackageDownloader as FinAppDownloader
import com.syvonix.lib.applet.appinfo.AppletInfoLoader as FinAppInfoManager
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.CryptoUtil.CoreManagerHolder
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.PersistentLong
import com.syvonix.lib.applet.utils.ZipUtils
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each service object below is built lazily from the application and the two configs, except
 * privateReporter, which the init block creates during construction.
 */
class AppletStore(
    val application: Application,
    override val finAppConfig: FinAppConfig,
    override val finStoreConfig: FinStoreConfig
) : FinStore {

    /**
     * Receives this store while the constructor is still running, because init starts it at once.
     */
    internal val privateReporter: PrivateReporter by lazy {
        PrivateReporter(application, finAppConfig, this)
    }

    override val finAppInfoManager: FinAppInfoManager by lazy {
        FinAppInfoManager(application, finAppConfig, finStoreConfig)
    }

    val finAppDownloader: FinAppDownloader by lazy {
        FinAppDownloader(application, finAppConfig, finStoreConfig)
    }

    override val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig)
    }

    override val licenseConfigManager: LicenseConfigManager by lazy {
        LicenseConfigManager(application, finStoreConfig)
    }

    /**
     * Persisted timestamp stored under a key that includes apiServer, so each API server keeps its
     * own value; it reads 0 until first written.
     */
    private var lastIntervalCheckForUpdatesTime: Long by PersistentLong(
        application,
        "${finStoreConfig.apiServer}_lastIntervalCheckForUpdatesTime",
        0L
    )

    /**
     * Computed once on first use, then passed with every batch request.
     */
    private val deviceId: String by lazy {
        DeviceIdManager(application).getDeviceId()
    }

    /**
     * Not cached: each access calls DomainCrtDatabase.getInstance again and uses whatever instance
     * that factory returns at the time.
     */
    val sdkManager: DomainCrtDatabase
        get() = DomainCrtDatabase.getInstance(application, false)

    init {
        privateReporter.start()
    }

    /**
     * Reports through onCheckFinished rather than a return value. A false result has already been
     * recorded as a load failure and passed to onAppletLoadFail before the callback runs.
     */
    override fun checkAppletAvailable(
        context: Context,
        from: Int,
        appletId: String,
        id: String,
        sequence: Int,
        appType: String,
        emptyIdMessageResId: Int,
        onCheckFinished: (Boolean) -> Unit
    ) {
        // The config check runs first, so a mismatched API server is reported with code 11002 even
        // when the id is also blank.
        val isStoreConfigValid = StoreConfigVerifier.isValid(
            context,
            finStoreConfig,
            finAppConfig.initConfigVerifyHandler,
            finAppConfig.finkey
        )
        if (!isStoreConfigValid) {
            onAppletLoadFailed(
                context,
                from,
                appletId,
                sequence.orElse(-1),
                appType,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message
            )
            onCheckFinished(false)
            return
        }
        // isBlank treats whitespace-only ids such as " " as missing, which gives code 11000 with
        // the message resource the caller supplied.
        if (id.isBlank()) {
            onAppletLoadFailed(context, from, appletId, sequence.orElse(-1), appType, 11000, emptyIdMessageResId)
            onCheckFinished(false)
            return
        }
        onCheckFinished(true)
    }

    /**
     * Release applets are also added to the used-applet store under the current userId; every
     * applet, release or not, is saved to the applet cache and marked as used.
     */
    internal fun recordAppletUsage(finAppletDBBean: FinApplet) {
        if (finAppletDBBean.appletType == "release") {
            sdkManager.usedAppletStore.save(finAppletDBBean, finAppConfig.userId)
        }
        sdkManager.appletCache.saveAndMarkUsed(finAppletDBBean)
    }

    private fun findCachedApplet(appId: String, appletType: String): FinApplet? {
        return finAppDownloader.findCachedApplet(appId, appletType)
    }

    /**
     * Resolves the message once and uses it for both the event record and the manager's failure
     * callback. The manager call is skipped when FinAppClient.finAppManager is null, and the
     * recorded version, framework version and group id are empty strings.
     */
    private fun onAppletLoadFailed(
        context: Context,
        from: Int,
        appId: String,
        sequence: Int,
        appType: String,
        errorCode: Int,
        messageResId: Int
    ) {
        val message = context.getLocalResString(messageResId)
        recordAppletLoadFailed(appId, "", sequence, appType, false, "", "", finStoreConfig.apiServer, message, from)
        FinAppClient.finAppManager?.onAppletLoadFail(appId, errorCode, message)
    }

    // Only release applets are reported to the event recorder.
    private fun recordAppletLoadFailed(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        groupId: String,
        apiServer: String,
        desc: String,
        from: Int
    ) {
        // The comparison is exact and case-sensitive, so "Release" with a capital letter is not
        // recorded.
        if (appType != "release") {
            return
        }
        eventRecorder.insertEventWithOptions(
            appId,
            appVersion,
            sequence,
            isGrayVersion,
            frameworkVersion,
            groupId,
            apiServer,
            desc,
            System.currentTimeMillis(),
            from
        )
    }

    /**
     * Reports the framework as ready without unzipping when stored framework info exists and that
     * version is on disk for this store name. Otherwise the offline archive is unpacked and
     * handled by payload type.
     */
    override fun preloadFramework(
        context: Context,
        apiServer: String,
        offlineLibraryPath: String,
        callback: FinCallback<FrameworkInfo>
    ) {
        val info = FrameworkStorage.getFrameworkInfo(context, finStoreConfig.storeName)
        if (info != null && AppUtils.isFrameworkExists(context, finStoreConfig.storeName, info.version)) {
            callback.onSuccess(info)
            return
        }
        val file = File(offlineLibraryPath)
        if (!file.exists()) {
            FLog.e(TAG, "preloadFramework zip path don't exist")
            callback.onError(
                11010,
                context.getLocalResString(R.string.fin_applet_error_code_preload_framework_file_not_exist)
            )
            return
        }
        // The whole cache/offline directory is cleared before unzipping, so leftovers from earlier
        // preloads cannot be picked up as the json or framework file below.
        val offlineDir = File(context.cacheDir, "offline")
        if (offlineDir.exists()) {
            FileUtils.deleteFileOrDirectory(offlineDir.absolutePath)
        }
        // Dots in the archive name become underscores: for example "framework-2.1.0.zip" unzips
        // into cache/offline/framework-2_1_0.
        val absolutePath = File(offlineDir, file.nameWithoutExtension.replace(".", "_")).absolutePath
        FLog.d(TAG, "preloadFramework,$offlineLibraryPath,$absolutePath")
        // The archive password is the MD5 string of a fixed text, and the outcome arrives in the
        // callback passed to ZipUtils.unzip.
        ZipUtils.unzip(offlineLibraryPath, absolutePath, MD5Utils.getMD5String("miniprogramframework")) { isSuccess ->
            val files = File(absolutePath).listFiles()
            // Only the first json file and the first non-json file in the listing are used; if the
            // directory cannot be listed, both are null and the preload fails with 13013.
            val infoFile = files?.firstOrNull { it.extension == "json" }
            val frameworkFile = files?.firstOrNull { it.extension != "json" }
            if (!isSuccess || infoFile == null || frameworkFile == null) {
                callback.onError(
                    13013,
                    context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed)
                )
                return@unzip
            }
            val type = object : TypeToken<ApiResponse<FrameworkInfo>>() {}.type
            val response: ApiResponse<FrameworkInfo> = gSon.fromJson(infoFile.readText(), type)
            // .ftpkg payloads go through the core manager's decompressor; any other payload is
            // installed through FrameworkStorage.
            if (frameworkFile.name.endsWith(".ftpkg")) {
                preloadStreamLoadFramework(context, apiServer, response, frameworkFile, absolutePath, callback)
            } else {
                copyFramework(context, response, frameworkFile, absolutePath, callback)
            }
        }
    }

    /**
     * Copies the ftpkg to the framework archive path, decompresses it into the stream-load file
     * and removes the unzip folder. It records the version and info only after the decompressed
     * file is found to have content.
     */
    private fun preloadStreamLoadFramework(
        context: Context,
        apiServer: String,
        response: ApiResponse<FrameworkInfo>,
        file: File,
        unzipDirPath: String,
        callback: FinCallback<FrameworkInfo>
    ) {
        val data = response.data
        if (data == null) {
            callback.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
            return
        }
        // The stream-load file and the stored version and info are keyed by the MD5 of apiServer,
        // while the archive copy above uses finStoreConfig.storeName.
        val storeName = MD5Utils.getMD5String(apiServer)
        val version = data.version
        val streamLoadFrameworkFile = AppUtils.getStreamLoadFrameworkFile(context, storeName, version)
        val archiveFile = AppUtils.getFrameworkArchiveFile(
            application,
            finStoreConfig.storeName,
            data.version,
            data.sequence,
            true
        )
        FileUtils.copyFile(file.absolutePath, archiveFile.absolutePath)
        FLog.d(TAG, "copy ftpkg framework:${archiveFile.absolutePath}")
        val manager: FinClipSDKCoreManager = CoreManagerHolder.getCoreManager()
        manager.makeDecompress(archiveFile.absolutePath, streamLoadFrameworkFile.absolutePath)
        // The unzip folder is removed before the length check, so it is cleaned up on both
        // outcomes.
        FileUtils.deleteFileOrDirectory(unzipDirPath)
        // File.length also returns 0 for a missing file, so a decompress that produced an empty
        // file or no file at all is reported as 13013.
        val length = streamLoadFrameworkFile.length()
        if (length <= 0L) {
            FLog.e(TAG, "preloadStreamLoadFramework unzip fail, length:$length")
            callback.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
            return
        }
        // The version is written before the info, and both only after the length check passes.
        FrameworkStorage.updateFrameworkVersion(context, storeName, version, null)
        FrameworkStorage.saveFrameworkInfo(context, storeName, data)
        callback.onSuccess(response.data)
    }

    /**
     * Unlike the ftpkg path, the unzip folder is not deleted here; FrameworkInstallCallback
     * removes it once installFramework reports success or an error.
     */
    private fun copyFramework(
        context: Context,
        response: ApiResponse<FrameworkInfo>,
        file: File,
        unzipDirPath: String,
        callback: FinCallback<FrameworkInfo>
    ) {
        val data = response.data
        if (data == null) {
            callback.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
            return
        }
        val archiveFile = AppUtils.getFrameworkArchiveFile(
            application,
            finStoreConfig.storeName,
            data.version,
            data.sequence,
            false
        )
        FileUtils.copyFile(file.absolutePath, archiveFile.absolutePath)
        FLog.d(TAG, "copy framework:${archiveFile.absolutePath}")
        FrameworkStorage.installFramework(
            context,
            finStoreConfig,
            archiveFile,
            data,
            FrameworkInstallCallback(unzipDirPath, callback, response, context)
        )
    }

    /**
     * Looks first for a cached release record of appId and returns success with an empty string if
     * that applet already looks present on disk. Only otherwise is the offline archive unpacked
     * and its files copied into the version directory.
     */
    override fun preloadApplet(
        context: Context,
        appId: String,
        frameworkInfo: FrameworkInfo,
        offlineAppletPath: String,
        callback: FinCallback<String>
    ) {
        val finAppletFromCache = sdkManager.appletCache.fetchWithType(appId, FinAppletType.RELEASE, true)
        if (finAppletFromCache != null) {
            val finAppInfo: FinAppInfo = finAppletFromCache.toFinAppInfo()
            finAppInfo.finStoreConfig = finStoreConfig
            // A cached record without packages counts as present, so this call returns without
            // reading the offline archive.
            if (finAppInfo.packages.isNullOrEmpty()) {
                Log.d(TAG, "applet exist")
                callback.onSuccess("")
                return
            }
            // any stops at the first package that is either unzipped or has its ftpkg on disk.
            val packageExists = finAppInfo.packages.any { pack ->
                val unzipped = AppUtils.isPackageUnzipped(context, finAppInfo, pack)
                val ftpkgExists = AppUtils.isFtpkgPackageExists(context, finAppInfo, pack)
                unzipped || ftpkgExists
            }
            if (packageExists) {
                Log.d(TAG, "applet exist")
                callback.onSuccess("")
                return
            }
            // Falls back to raw files in the version directory, either <name>.ftpkg.z or the
            // package filename; a package named "__APP__" matches __APP__.ftpkg.z.
            val appletDir = AppUtils.getAppletVersionDir(
                application,
                finStoreConfig.storeName,
                appId,
                "release",
                finAppletFromCache.version,
                finAppletFromCache.fileMd5
            )
            for (pack in finAppletFromCache.packages) {
                if (File("$appletDir/${pack.name}.ftpkg.z").exists()) {
                    Log.d(TAG, "applet exist")
                    callback.onSuccess("")
                    return
                }
                if (File("$appletDir/${pack.filename}").exists()) {
                    Log.d(TAG, "applet exist")
                    callback.onSuccess("")
                    return
                }
            }
        }
        FLog.d(TAG, "preload applet")
        // The zip password is the MD5 string of "miniprogram" followed by appId, so it differs for
        // each applet.
        val password = MD5Utils.getMD5String("miniprogram$appId")
        val file = File(offlineAppletPath)
        if (!file.exists()) {
            FLog.e(TAG, "preload zip path don't exist")
            callback.onError(
                11011,
                context.getLocalResString(R.string.fin_applet_error_code_preload_app_file_not_exist).replaceAppletText()
            )
            return
        }
        // Unlike preloadFramework, the offline directory is not cleared first; only this archive's
        // own subfolder is deleted afterwards, on both outcomes.
        val unzipPath = context.cacheDir.absolutePath + "/offline/" +
                file.nameWithoutExtension.replace(".", "_")
        FLog.d(TAG, "preloadApplet,$offlineAppletPath,$unzipPath")
        ZipUtils.unzip(offlineAppletPath, unzipPath, password) { isSuccess ->
            val unzipDir = File(unzipPath)
            val infoFile = unzipDir.listFiles()?.firstOrNull { it.extension == "json" }
            if (!isSuccess || infoFile == null) {
                FileUtils.deleteFileOrDirectory(unzipPath)
                callback.onError(
                    11011,
                    context.getLocalResString(R.string.fin_applet_error_code_preload_app_file_not_exist)
                        .replaceAppletText()
                )
                return@unzip
            }
            // The descriptor supplies the version and fileMd5 for the target directory, while the
            // directory's appId comes from the parameter, not from the json.
            val applet = gSon.fromJson(infoFile.readText(), FinApplet::class.java)
            val appletDir = AppUtils.getAppletVersionDir(
                application,
                finStoreConfig.storeName,
                appId,
                "release",
                applet.version,
                applet.fileMd5
            )
            // Every unpacked file except the descriptor is copied with overwrite on, so repeating
            // a preload replaces files of the same name.
            unzipDir.listFiles()
                ?.filter { it != infoFile }
                ?.forEach { it.copyTo(File(appletDir, it.name), true) }
            FileUtils.deleteFileOrDirectory(unzipPath)
            // Recording uses the applet parsed from the json, so its appletType decides whether
            // the used-applet store is updated too.
            recordAppletUsage(applet)
            callback.onSuccess("")
        }
    }

    /**
     * Checks connectivity, builds one batch request for the distinct app ids and passes the server
     * reply to GrayVersionBatchHandler; request and transport errors go straight to
     * callback.onError.
     */
    override fun downloadApplets(
        context: Context,
        appIds: List<String>,
        waitDownloadCompleted: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        if (!NetworkStatusUtils.isNetworkConnected(context)) {
            callback.onError(10001, context.getLocalResString(R.string.fin_applet_network_cannot_connect))
            FLog.d(TAG, "downloadApplets current network is not work")
            return
        }
        val apiServer = finStoreConfig.apiServer
        // Both transport branches share this handler, and the applet type is fixed to release.
        val handler = GrayVersionBatchHandler(this, "release", apiServer, callback, waitDownloadCompleted)
        if (finStoreConfig.encryptServerData) {
            // A fresh uuid goes into the signed request and must come back inside the decrypted
            // reply, which ties the reply to this request.
            val uuid = UUID.randomUUID().toString()
            val api = AppletApis.encryptedApi()
            val storeConfigJson = gSon.toJson(finStoreConfig)
            val deviceId = deviceId
            // distinct keeps the first occurrence of each id, so ["a", "b", "a"] sends two items.
            val items = appIds.distinct().map {
                GrayAppletVersionBatchReqListItem(it, GrayVersionConfigs.getConfigs(it))
            }
            val req = GrayAppletVersionBatchReq(items, Exp())
            req.uuid = uuid
            req.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            api.grayAppletVersionBatchEncrypted(storeConfigJson, deviceId, req)
                .enqueue(object : ApiCallback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                    override fun onResponse(
                        call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                        response: HttpResponse<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>
                    ) {
                        if (response.isSuccessful()) {
                            val data =
                                (response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>).data
                            val info = data?.decryptInfo(
                                finStoreConfig.sdkSecret,
                                GrayAppletVersionBatchResp::class.java
                            )
                            // A null decrypt result and a uuid mismatch are both reported as
                            // 12008.
                            if (info != null && info.uuid == uuid) {
                                handler.handle(info.data)
                            } else {
                                callback.onError(
                                    12008,
                                    context.getLocalResString(R.string.fin_applet_data_decrypt_failure)
                                )
                                FLog.e(TAG, "downloadApplets uuid\u6821\u9a8c\u5931\u8d25")
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val errorMsg = apiError.errorMsg
                            // Uses errorMsg and falls back to the raw body error when errorMsg is
                            // blank; this message is only logged.
                            val message = if (errorMsg.isBlank()) apiError.bodyError else errorMsg
                            FLog.e(TAG, "downloadApplets " + Throwable(message).localizedMessage)
                            if (apiError != null) {
                                callback.onError(apiError.getErrorLocalCode(context), apiError.getErrorMsg(context))
                            } else {
                                callback.onError(
                                    12005,
                                    context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed)
                                        .replaceAppletText()
                                )
                            }
                        }
                    }

                    override fun onFailure(
                        call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                        t: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        FLog.e(TAG, "downloadApplets " + t.localizedMessage)
                        callback.onError(
                            12005,
                            context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed)
                                .replaceAppletText()
                        )
                    }
                })
        } else {
            val api = AppletApis.defaultApi()
            val storeConfigJson = gSon.toJson(finStoreConfig)
            val deviceId = deviceId
            // In the plain branch, when encryptUserId is on, each xUserId config is rewritten in
            // place to key encryptedUserId with the SM-encoded value.
            val items = appIds.distinct().map { appId ->
                val configs: List<GrayAppletVersionConfig> = GrayVersionConfigs.getConfigs(appId)
                for (config in configs) {
                    if (config.key.equals("xUserId") && finStoreConfig.encryptUserId) {
                        val userId = config.value.toString()
                        // An empty user id keeps its original xUserId key and empty value.
                        if (userId.isEmpty()) {
                            continue
                        }
                        val encryptedUserId = CoreManagerHolder.getCoreManager().encodeContentBySM(userId)
                        config.key = "encryptedUserId"
                        config.value = encryptedUserId
                    }
                }
                GrayAppletVersionBatchReqListItem(appId, configs)
            }
            val req = GrayAppletVersionBatchReq(items, Exp())
            // This branch signs with generateSign, the encrypted branch with generateSignV2, and
            // no uuid is set here.
            req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            api.grayAppletVersionBatch(storeConfigJson, deviceId, req)
                .enqueue(GrayVersionBatchCallback(handler, callback, context))
        }
    }

    /**
     * Compares the server's record of an applet with the locally cached copy and downloads it when
     * they differ. The result goes to function; when waitDownloadCompleted is true, this call
     * blocks until a download callback arrives.
     */
    internal fun checkFinAppletForUpdate(
        finAppletDBBean: FinApplet,
        waitDownloadCompleted: Boolean,
        function: (info: AppletDownLoadInfo) -> Unit
    ) {
        val appId = finAppletDBBean.id
        val local = findCachedApplet(appId, finAppletDBBean.appletType)
        // Offline web applets use a fixed framework version of "0.0.0", so the non-empty version
        // check below passes without stored framework info.
        val info: FrameworkInfo? = if (finAppletDBBean.isOfflineWeb) {
            FrameworkInfo(version = "0.0.0")
        } else {
            FrameworkStorage.getFrameworkInfo(application, finStoreConfig.storeName)
        }
        if (local != null) {
            val isFtpkg = finAppletDBBean.ftpkgUrl.isNotNullOrEmpty()
            // needUpdate has four cases, chosen by whether the local copy has packages and whether
            // the server gives an ftpkgUrl.
            val needUpdate = if (local.packages.isNullOrEmpty()) {
                if (isFtpkg) {
                    // For ftpkg with no local packages, the hash term needs both sha256 and
                    // fileMd5 to differ: local sha "a" against server "b" with equal fileMd5 makes
                    // that term false.
                    !finAppletDBBean.packages.isNullOrEmpty() ||
                            local.version != finAppletDBBean.version ||
                            local.sequence != finAppletDBBean.sequence ||
                            (local.ftpkgSha256.nullToEmpty() != finAppletDBBean.ftpkgSha256 &&
                                    local.fileMd5.nullToEmpty() != finAppletDBBean.fileMd5)
                } else {
                    // This case also recomputes the MD5 of the file at local.path, so a changed
                    // local file forces an update even when all stored metadata match.
                    !finAppletDBBean.packages.isNullOrEmpty() ||
                            local.version != finAppletDBBean.version ||
                            local.sequence != finAppletDBBean.sequence ||
                            local.fileMd5.nullToEmpty() != finAppletDBBean.fileMd5 ||
                            local.fileMd5 != FileUtils.getFileMd5(File(local.path))
                }
            } else if (isFtpkg) {
                // Any server package whose sha256 differs from the same-named local package needs
                // an update; one with no local match compares against null and counts as changed
                // unless its own sha256 is null.
                finAppletDBBean.packages.isNullOrEmpty() ||
                        local.version != finAppletDBBean.version ||
                        local.sequence != finAppletDBBean.sequence ||
                        local.fileMd5.nullToEmpty() != finAppletDBBean.fileMd5 ||
                        finAppletDBBean.packages.any { pack ->
                            pack.ftpkgSha256 != local.packages.find { it.name == pack.name }?.ftpkgSha256
                        }
            } else {
                // When the top-level metadata match, each package's fileMd5 is compared by name;
                // any metadata difference, or a server record without packages, means an update.
                if (!finAppletDBBean.packages.isNullOrEmpty() &&
                    local.version == finAppletDBBean.version &&
                    local.sequence == finAppletDBBean.sequence &&
                    local.fileMd5.nullToEmpty() == finAppletDBBean.fileMd5
                ) {
                    finAppletDBBean.packages.any { pack ->
                        pack.fileMd5 != local.packages.find { it.name == pack.name }?.fileMd5
                    }
                } else {
                    true
                }
            }
            // Ftpkg applets are not checked for a local zip here.
            val packageExist = if (!isFtpkg) {
                // The directory uses the local version but the server's fileMd5; the zip name is
                // the main package name for split applets and the app root name otherwise.
                val appletDir = AppUtils.getAppletVersionDir(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    finAppletDBBean.appletType,
                    local.version,
                    finAppletDBBean.fileMd5
                )
                val finAppletFolderZipPath = FileUtils.getFinAppletFolderZipPath(
                    appletDir,
                    if (!finAppletDBBean.packages.isNullOrEmpty()) FileUtils.getMainPackageName()
                    else FileUtils.getAppRootName(appId)
                )
                File(finAppletFolderZipPath).exists()
            } else {
                true
            }
            // Reports success without a download, marked by false as the third argument; every
            // download path below passes true.
            if (!needUpdate && packageExist) {
                FLog.d(
                    TAG,
                    "checkFinAppletForUpdate the applet already exists, it does not need to be updated, $appId"
                )
                function.invoke(AppletDownLoadInfo(appId, true, false))
                return
            }
        }

        // AppletUpdateCallback records the server applet once a file arrives and is shared by the
        // background and waiting paths.
        val callback = AppletUpdateCallback(this, local, finAppletDBBean, info, appId)
        // Without waiting, the download starts in the background and success is reported at once,
        // even when no framework version is known and nothing starts.
        if (!waitDownloadCompleted) {
            callback.updateLocalAppletIfNeed(null)
            function(AppletDownLoadInfo(appId, true, true))
            return
        }
        // Waiting needs a framework version; when getFrameworkInfo returned null or an empty
        // version, the applet is reported as failed.
        if (info != null && info.version.isNotEmpty()) {
            if (finAppletDBBean.packages.isNullOrEmpty()) {
                // function is called inside AppletUpdateWaitCallback before countDown, so the
                // result is delivered before await returns.
                val appletLatch = CountDownLatch(1)
                finAppDownloader.downloadApplet(
                    0,
                    finAppletDBBean,
                    info.version,
                    AppletUpdateWaitCallback(appId, callback) { result ->
                        function(result)
                        appletLatch.countDown()
                    }
                )
                try {
                    // If await throws, this branch reports nothing unless the callback has already
                    // run.
                    appletLatch.await()
                } catch (e: Exception) {
                    e.printStackTrace()
                    FLog.d(TAG, "countDownLatch applet error = ${e.message}")
                }
            } else {
                // The latch count is 1 no matter how many main-package entries match, so the first
                // package callback to arrive releases await.
                val countDownLatch = CountDownLatch(1)
                // Set by DownloadAppletsBatchCallback.onError and read only after the latch opens.
                val packageDownloadError = AtomicBoolean(false)

                // Only the main package is downloaded here.
                val filterStream = finAppletDBBean.packages.filter { it.root == "." || it.name.equals("__APP__") }

                for (packageBean in filterStream) {
                    finAppDownloader.downloadSubpackageFromParams(
                        0,
                        true,
                        info.version,
                        finAppletDBBean,
                        packageBean,
                        DownloadAppletsBatchCallback(
                            packageBean, this, info, finAppletDBBean,
                            appId, callback, countDownLatch, packageDownloadError
                        )
                    )
                }

                FLog.d(TAG, "countDownLatch packages count = " + 1 + ' ')

                try {
                    // This blocks the calling thread until one package callback counts down; in
                    // the batch path that is a worker thread started by the batch handler, and the
                    // result list is only filled once every applet has returned.
                    countDownLatch.await()
                    if (packageDownloadError.get()) {
                        function(AppletDownLoadInfo(appId, false, true))
                    } else {
                        function(AppletDownLoadInfo(appId, true, true))
                    }
                } catch (e: Exception) {
                    // An interrupted wait is reported as a failure, so the batch list still gets
                    // an entry for this applet.
                    e.printStackTrace()
                    function(AppletDownLoadInfo(appId, false, true))
                    FLog.d(TAG, "countDownLatch packages error = ${e.message}")
                }
            }
            return
        }
        function(AppletDownLoadInfo(appId, false, true))
    }

    /**
     * Turns a batch response into one update check per applet and reports the collected list; a
     * null response or list yields an empty list.
     */
    private class GrayVersionBatchHandler(
        private val store: AppletStore,
        private val appletType: String,
        private val apiServer: String,
        private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
        private val waitDownloadCompleted: Boolean
    ) {
        fun handle(resp: GrayAppletVersionBatchResp?) {
            // result is filled by the lambdas passed to checkFinAppletForUpdate, so its order
            // follows the order in which the checks deliver.
            val task = Runnable {
                val result = ArrayList<AppletDownLoadInfo>()
                resp?.list?.forEach { item ->
                    val applet = item.toFinApplet(appletType, apiServer) ?: return@forEach
                    store.checkFinAppletForUpdate(applet, waitDownloadCompleted) { result.add(it) }
                }
                callback.onSuccess(result)
            }
            // Waiting mode runs the checks on a new thread because each check can block on a
            // latch; otherwise they run on the thread that delivered the response.
            if (waitDownloadCompleted) {
                Thread(task).start()
            } else {
                task.run()
            }
        }
    }

    /**
     * Callback for the plain transport. Success passes the body's data, possibly null, to the
     * handler; an HTTP error is converted by ApiError, and a transport failure becomes 12005.
     */
    private class GrayVersionBatchCallback(
        private val handler: GrayVersionBatchHandler,
        private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
        private val context: Context
    ) : ApiCallback<ApiResponse<GrayAppletVersionBatchResp>> {
        override fun onResponse(
            call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>>,
            response: HttpResponse<ApiResponse<GrayAppletVersionBatchResp>>
        ) {
            if (response.isSuccessful()) {
                handler.handle(response.body()?.data)
            } else {
                val apiError = ApiError.convert(response)
                FLog.e(TAG, "downloadApplets " + apiError.errorMsg)
                callback.onError(apiError.getErrorLocalCode(context), apiError.getErrorMsg(context))
            }
        }

        override fun onFailure(call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>>, t: Throwable) {
            FLog.e(TAG, "downloadApplets " + t.localizedMessage)
            callback.onError(
                12005,
                context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed).replaceAppletText()
            )
        }
    }

    /**
     * Deletes the unzip folder on both outcomes before passing on the framework info or the error;
     * a null error text is replaced by the unzip-failed message.
     */
    private class FrameworkInstallCallback(
        private val unzipDirPath: String,
        private val callback: FinCallback<FrameworkInfo>,
        private val response: ApiResponse<FrameworkInfo>,
        private val context: Context
    ) : FinCallback<String> {
        override fun onSuccess(result: String?) {
            FileUtils.deleteFileOrDirectory(unzipDirPath)
            callback.onSuccess(response.data)
        }

        override fun onError(code: Int, error: String?) {
            FileUtils.deleteFileOrDirectory(unzipDirPath)
            callback.onError(
                code,
                error ?: context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed)
            )
        }

        override fun onProgress(status: Int, info: String?) {
        }
    }

    /**
     * Forwards the outcome to AppletUpdateCallback first, so a successful file is recorded before
     * the per-applet result is reported and the caller's latch is released.
     */
    private class AppletUpdateWaitCallback(
        private val appId: String,
        private val callback: AppletUpdateCallback,
        private val function: (info: AppletDownLoadInfo) -> Unit
    ) : FinCallback<File> {
        override fun onSuccess(result: File?) {
            FLog.d(TAG, "AppletUpdateWaitCallback onSuccess appId= $appId")
            callback.onSuccess(result)
            function(AppletDownLoadInfo(appId, true, true))
        }

        override fun onError(code: Int, error: String?) {
            FLog.d(TAG, "AppletUpdateWaitCallback onError appId= $appId")
            callback.onError(code, error)
            function(AppletDownLoadInfo(appId, false, true))
        }

        override fun onProgress(status: Int, info: String?) {
        }
    }

    /**
     * Handles one main package. Success forwards the file to AppletUpdateCallback, while an error
     * only sets the shared flag; both count down the latch that checkFinAppletForUpdate waits on.
     */
    private class DownloadAppletsBatchCallback(
        private val packageBean: com.syvonix.lib.applet.rest.model.Package,
        private val store: AppletStore,
        private val info: FrameworkInfo,
        private val finAppletDBBean: FinApplet,
        private val appId: String,
        private val callback: AppletUpdateCallback,
        private val countDownLatch: CountDownLatch,
        private val packageDownloadError: AtomicBoolean
    ) : FinCallback<File> {
        override fun onSuccess(result: File?) {
            FLog.d(TAG, "DownloadAppletsBatchCallback onSuccess appId= $appId, package= ${packageBean.name}")
            callback.onSuccess(result)
            countDownLatch.countDown()
        }

        override fun onError(code: Int, error: String?) {
            FLog.d(TAG, "DownloadAppletsBatchCallback onError appId= $appId, package= ${packageBean.name}")
            packageDownloadError.set(true)
            countDownLatch.countDown()
        }

        override fun onProgress(status: Int, info: String?) {
        }
    }

    /**
     * Holds the server record to save once a download finishes. Errors are only logged here, so
     * the caller learns of them through its own wrapper callback.
     */
    private class AppletUpdateCallback(
        private val store: AppletStore,
        private val localApplet: FinApplet?,
        private val serverApplet: FinApplet,
        private val info: FrameworkInfo?,
        private val appId: String
    ) : FinCallback<File> {
        override fun onSuccess(result: File?) {
            updateLocalAppletIfNeed(result)
        }

        override fun onError(code: Int, error: String?) {
            FLog.d(TAG, "download applet failed, $appId, $error")
        }

        override fun onProgress(status: Int, info: String?) {
        }

        // Without a downloaded file the download is started in the background.
        fun updateLocalAppletIfNeed(file: File?) {
            // With no file, it starts a download with itself as the callback, so a later onSuccess
            // comes back here with the file; nothing starts when the framework version is null or
            // empty.
            if (file == null) {
                val version = info?.version
                if (version.isNullOrEmpty()) {
                    return
                }
                store.finAppDownloader.downloadApplet(0, serverApplet, version, this)
                return
            }
            // Only an existing file is recorded; a missing file is ignored without an error.
            if (file.exists()) {
                store.recordAppletUsage(serverApplet)
            }
        }
    }

    /**
     * TAG labels the log lines from this store and its nested callbacks.
     */
    companion object {
        private const val TAG = "FinStoreImpl"
    }
}
