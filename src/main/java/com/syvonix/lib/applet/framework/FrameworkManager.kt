/*
 * Fetches the metadata of a runtime framework (its version, archive URL and checksums), then
 * downloads, verifies and installs that framework into storage kept per store. The metadata comes
 * from one of three sources: a local interface handler loaded from config, an encrypted endpoint
 * whose reply must echo a per-request UUID, or a plain endpoint. Each source hands its result to
 * handleFrameworkInfo, which validates it and passes it to prepareFrameworkDownload and then to an
 * asynchronous FrameworkUpdateCheck. The download methods write the archive while holding both a
 * file lock and an in-process monitor, check its MD5 or SHA-256, then unzip it through
 * FrameworkStorage or decompress it through the core manager. Failures reach the caller's
 * FinSimpleCallback as a code and a localized message, and some are also recorded as events for
 * "release" applets.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.utils.CryptoUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.applyDefaultConfig
import com.syvonix.lib.applet.modules.ext.applyDebugMode
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.request.dedup.FinRequest
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DecryptInfo
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.getApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Holds one lazily built OkHttp client that every archive download shares. application supplies
 * storage paths and localized messages. eventCallback, when set, receives stage markers such as
 * "get_framework_info_start", each sent with the useFtpkg flag.
 */
class FrameworkManager(internal val application: Application, private val finAppConfig: FinAppConfig, internal val eventCallback: AppletEventCallback? = null) {

    /**
     * The client is built on first use only. Connect, read and write each get a 100-second
     * timeout, and debug mode from the config is applied before the shared defaults.
     */
    private val clientLazy = kotlin.lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(100, TimeUnit.SECONDS)
            readTimeout(100, TimeUnit.SECONDS)
            writeTimeout(100, TimeUnit.SECONDS)
        }.applyDebugMode(finAppConfig.isDebugMode).applyDefaultConfig().build()
    }

    /**
     * Any stored version for this store name ends the call with no network work. Only a null
     * stored version starts a fetch, and because no callback is passed, neither success nor error
     * reaches a caller.
     */
    fun ensureFramework(finStoreConfig: FinStoreConfig) {
        val frameworkVersion = FrameworkStorage.getFrameworkVersion(application, finStoreConfig.storeName)
        if (frameworkVersion != null) {
            return
        }
        fetchFrameworkInfo(finStoreConfig)
    }

    /**
     * Takes the server path with no applet context: type 0, not a local-interface applet, blank
     * IDs and a blank applet type. Because appletType is blank, reportEvent records nothing for
     * failures that start here.
     */
    fun fetchFrameworkInfo(finStoreConfig: FinStoreConfig, callback: FinSimpleCallback<FrameworkInfo>? = null) {
        requestFrameworkInfo(
                0, finStoreConfig, false, "", "",
                0, "", false, "", "",
                false, null, callback
        )
    }

    /**
     * Maps the applet's nullable fields to empty strings and wraps the two lambdas in a
     * FrameworkInfoCallback, so the whole pipeline below reports through that one callback.
     */
    fun prepareFramework(finAppletType: Int, finApplet: FinApplet, finStoreConfig: FinStoreConfig,
                         useFtpkg: Boolean, extraData: Map<String, Any>? = null,
                         onSuccess: (FrameworkInfo) -> Unit, onFailure: (String, Int) -> Unit) {
        return requestFrameworkInfo(finAppletType, finStoreConfig,
                finApplet.isLocalInterfaceApplet,
                finApplet.id.nullToEmpty(),
                finApplet.version.nullToEmpty(),
                finApplet.sequence,
                finApplet.appletType.nullToEmpty(), finApplet.inGrayRelease, finApplet.groupId.nullToEmpty(),
                finApplet.frameworkVersion.nullToEmpty(),
                useFtpkg, extraData, FrameworkInfoCallback(onSuccess, onFailure))
    }

    /**
     * appId and appId2 are only carried through to reportEvent, where they become appId and
     * appletId. frameworkVersion is only used when reporting errors.
     */
    private fun requestFrameworkInfo(
            type: Int,
            finStoreConfig: FinStoreConfig, isLocalInterfaceApplet: Boolean,
            appId: String, appId2: String, sequence: Int, appletType: String, inGrayRelease: Boolean,
            groupId: String, frameworkVersion: String,
            useFtpkg: Boolean, extraData: Map<String, Any>?,
            callback: FinSimpleCallback<FrameworkInfo>?
    ) {
        // Captured here so that handleError can rebuild the URL of the failing endpoint for the
        // event record.
        val apiServer = finStoreConfig.apiServer
        // Every source ends here. The version is checked before the URLs, so a reply that lacks
        // both a version and any URL yields 12016, not 12015.
        fun handleFrameworkInfo(frameworkInfo: FrameworkInfo?) {
            if (frameworkInfo == null || frameworkInfo.version.isBlank()) {
                callback?.onError(12016,
                        application.getLocalResString(R.string.fin_applet_framework_version_invalid))
                return
            }
            // Either URL is enough: a blank downUrl is accepted when ftpkgUrl is present, and the
            // reverse also holds.
            if (frameworkInfo.downUrl.isBlank() && frameworkInfo.ftpkgUrl.isNullOrBlank()) {
                callback?.onError(12015,
                        application.getLocalResString(R.string.fin_applet_framework_link_invalid))
                return
            }
            prepareFrameworkDownload(type, finStoreConfig, isLocalInterfaceApplet, frameworkInfo, appId, appId2, sequence, appletType,
                    inGrayRelease, groupId, useFtpkg, extraData, callback)
        }

        // Starts from code 12004 and the generic message. A server ApiError may replace both
        // through translateSpecificError; transport failures pass null and keep the defaults. The
        // event is reported even when callback is null.
        fun handleError(e: Throwable, apiError: ApiError?, encrypted: Boolean) {
            FLog.e(TAG, "getFramework error", e)
            callback?.let {
                var errorCode = 12004
                var errorMsg = application.getLocalResString(R.string.fin_applet_framework_info_failed)
                if (apiError != null) {
                    apiError.translateSpecificError(
                            12004,
                            errorMsg, application
                    ).let { result ->
                        errorCode = result.getErrorLocalCode(application)
                        errorMsg = result.getErrorMsg(application)
                    }
                }
                it.onError(errorCode, errorMsg)
            }

            // The encrypted flag picks the path recorded in the event. For example, with
            // encryption on, the recorded URL is apiServer followed by
            // "/api/v2/mop/runtime/latest-basic-pack".
            val apiVersion = if (encrypted) "/api/v2/mop/" else "/api/v1/mop/"
            reportEvent(finStoreConfig, appId, appId2, sequence, appletType, inGrayRelease, frameworkVersion, groupId,
                    apiServer + apiVersion + "runtime/latest-basic-pack", e.message.nullToEmpty(), type)
        }

        // Sent before the branch, so all three sources emit the same start marker.
        eventCallback?.onEvent("get_framework_info_start", useFtpkg)
        // Local-interface branch: the handler class named in the config is loaded each time. A
        // null handler ends the request with 13021 before any request is built.
        if (isLocalInterfaceApplet) {
            val localInterfaceAppletHandlerClass = finAppConfig.localInterfaceAppletHandlerClass
            val localInterfaceAppletHandler: ILocalInterfaceAppletHandler? =
                    LocalInterfaceAppletHandlerLoader.load(localInterfaceAppletHandlerClass)
            if (localInterfaceAppletHandler == null) {
                callback?.onError(13021,
                        application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null))
                return
            }
            // A blank appletType leaves the request's app type unset instead of parsing an empty
            // value.
            val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
            if (appletType.isNotBlank()) {
                request.setAppType(FinAppletType.parse(appletType))
            }
            request.setExtraData(extraData)
            localInterfaceAppletHandler.getFrameworkInfo(
                    application, request,
                    object : FinSimpleCallback<FetchFrameworkInfo>() {
                        // The handler's FetchFrameworkInfo is copied field by field into a
                        // FrameworkInfo, so it passes the same version and URL checks as a server
                        // reply.
                        override fun onSuccess(result: FetchFrameworkInfo) {
                            eventCallback?.onEvent("get_framework_info_done", useFtpkg)
                            val frameworkInfo = FrameworkInfo(version = result.version, downUrl = result.downUrl, downMd5 = result.downMd5, ftpkgUrl = result.ftpkgUrl, ftpkgSha256 = result.ftpkgSha256)
                            handleFrameworkInfo(frameworkInfo)
                        }

                        // Handler errors are forwarded unchanged, not through handleError, so no
                        // event is recorded and the code is not translated.
                        override fun onError(code: Int, error: String) {
                            FLog.d(TAG, "getFramework fail code:$code error:$error")
                            callback?.onError(code, error)
                        }

                    })
        } else {
            // Encrypted servers use the global scope. The plain branch below uses the app scope.
            if (finStoreConfig.encryptServerData) {
                // A new UUID is sent with each request and must come back inside the decrypted
                // payload. A reply with any other UUID is rejected with 12007, which ties each
                // reply to the request that asked for it.
                val uuid = UUID.randomUUID().toString()
                RequestServices.getGlobalScope().getFrameworkInfoEncrypted(gSon.toJson(finStoreConfig), "", groupId,
                        sdkVersion = "2.48.7", uuid = uuid)
                        .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                            override fun onResponse(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>) {
                                if (response.isSuccessful) {
                                    val body = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>

                                    // The done marker fires on any successful HTTP status, before
                                    // decryption and validation.
                                    eventCallback?.onEvent("get_framework_info_done", useFtpkg)
                                    // If body.data is null, decryptInfo is null too. The
                                    // comparison below then sees null against a non-null UUID and
                                    // takes the 12007 branch.
                                    val decryptInfo: DecryptInfo<FrameworkInfo>? = body.data?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                                    if (decryptInfo?.uuid == uuid) {
                                        handleFrameworkInfo(decryptInfo.data)
                                    } else {
                                        callback?.onError(12007,
                                                application.getLocalResString(R.string.fin_applet_error_code_framework_info_decrypt_failed))
                                    }
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val apiError: ApiError = ApiError.convert(response)
                                    // Uses errorMsg when it has text and bodyError otherwise. The
                                    // chosen text becomes the Throwable message that handleError
                                    // logs and records.
                                    val errorMsg = if (apiError.errorMsg.isBlank()) {
                                        apiError.bodyError
                                    } else {
                                        apiError.errorMsg
                                    }
                                    handleError(Throwable(errorMsg), apiError, true)
                                }
                            }

                            // Transport failure: handleError gets no ApiError, so the caller sees
                            // the default 12004.
                            override fun onFailure(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                handleError(t, null, true)
                            }
                        })
            } else {
                // Plain branch: there is no UUID check, and body.data goes straight to validation,
                // where a null becomes 12016.
                RequestServices.getAppScope().getFrameworkInfo(gSon.toJson(finStoreConfig), "", groupId,
                        sdkVersion = "2.48.7")
                        .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                            override fun onResponse(call: RetrofitCall<ApiResponse<FrameworkInfo>>, response: RetrofitResponse<ApiResponse<FrameworkInfo>>) {
                                if (response.isSuccessful) {
                                    val body = response.body() as ApiResponse<FrameworkInfo>
                                    eventCallback?.onEvent("get_framework_info_done", useFtpkg)
                                    handleFrameworkInfo(body.data)
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val apiError: ApiError = ApiError.convert(response)
                                    val errorMsg = if (apiError.errorMsg.isBlank()) {
                                        apiError.bodyError
                                    } else {
                                        apiError.errorMsg
                                    }
                                    handleError(Throwable(errorMsg), apiError, false)
                                }
                            }

                            override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                handleError(t, null, false)
                            }
                        })
            }
        }
    }

    /**
     * Turns validated metadata into a download attempt. All applet context is forwarded so that
     * later failures can still be reported.
     */
    private fun prepareFrameworkDownload(
            type: Int,
            finStoreConfig: FinStoreConfig,
            isLocalInterfaceApplet: Boolean,
            frameworkInfo: FrameworkInfo,
            appId: String,
            appId2: String,
            sequence: Int,
            appletType: String,
            inGrayRelease: Boolean,
            groupId: String,
            useFtpkg: Boolean, extraData: Map<String, Any>?,
            callback: FinSimpleCallback<FrameworkInfo>?
    ) {
        val storeName = finStoreConfig.storeName
        val ftpkgUrl = frameworkInfo.ftpkgUrl
        // true only when the server offered a non-blank ftpkgUrl. This is separate from the
        // caller's useFtpkg preference, and both values are passed on.
        val usedFtpkg = !ftpkgUrl.isNullOrBlank()
        // The offered flag goes in as useFtpkg and the caller's preference as preFtpkg. The lambda
        // also gets its own copy of usedFtpkg in a mutable BooleanRef.
        ensureFrameworkReady(finStoreConfig, frameworkInfo, usedFtpkg, useFtpkg,
                FrameworkDownloadLambda(this, callback, frameworkInfo, ftpkgUrl, finStoreConfig, storeName, useFtpkg, groupId, Ref.BooleanRef().apply { element = usedFtpkg },
                        isLocalInterfaceApplet, appletType, appId, extraData, type, appId2, sequence, inGrayRelease))
    }

    /**
     * Returns at once: the check runs as a task through runAsync, and onComplete is handed to that
     * task instead of being called here.
     */
    fun ensureFrameworkReady(
            finStoreConfig: FinStoreConfig,
            frameworkInfo: FrameworkInfo,
            useFtpkg: Boolean,
            preFtpkg: Boolean,
            onComplete: (Boolean) -> Unit
    ) {
        runAsync(task = FrameworkUpdateCheck(
                this@FrameworkManager, finStoreConfig, frameworkInfo, useFtpkg, preFtpkg, onComplete
        ))
    }

    /**
     * Download path for local-interface applets. The handler writes the archive, which then gets a
     * length check and an optional MD5 check before installFramework.
     */
    internal fun downloadFrameworkStream(
            finStoreConfig: FinStoreConfig,
            frameworkInfo: FrameworkInfo,
            appletType: String,
            appId: String,
            extraData: Map<String, Any>?,
            useFTPKG: Boolean,
            callback: FinSimpleCallback<Void?>
    ) {
        val localInterfaceAppletHandlerClass = finAppConfig.localInterfaceAppletHandlerClass
        val localInterfaceAppletHandler: ILocalInterfaceAppletHandler? =
                LocalInterfaceAppletHandlerLoader.load(localInterfaceAppletHandlerClass)
        if (localInterfaceAppletHandler == null) {
            // Falls back to fixed English text when getApplication yields null.
            val msg = getApplication<Application>()?.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null) ?: "LocalInterfaceAppletHandler object not set"
            callback.onError(13021, msg)
            return
        }
        val request = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appId)
        if (appletType.isNotBlank()) {
            request.setAppType(FinAppletType.parse(appletType))
        }
        request.setExtraData(extraData)
        val storeName = finStoreConfig.storeName
        val downMd5 = frameworkInfo.downMd5
        // The ftpkg URL and hash are passed empty, so the handler is only given the plain
        // archive's URL and MD5.
        val fetchFrameworkInfo = FetchFrameworkInfo(frameworkInfo.version, frameworkInfo.downUrl,
                downMd5, "", "")
        // Same arguments as downloadArchiveFramework, including the false flag, so both paths
        // write to the same archive file.
        val archiveFile = AppUtils.getFrameworkArchiveFile(application, storeName, frameworkInfo.version, frameworkInfo.sequence, false)
        localInterfaceAppletHandler.downloadFramework(
                application, request,
                fetchFrameworkInfo,
                archiveFile, object : FinSimpleCallback<String>() {
            // The handler's success value is stored as frameworkInfo.password before
            // installFramework receives that same object.
            override fun onSuccess(password: String) {
                // File.length() is 0 for a missing file, so a missing file and an empty one both
                // end in 10010 with the file deleted.
                if (archiveFile.length() <= 0) {
                    FLog.e(TAG, "downloadAndUnzipLocalInterfaceFramework fail! length:" + archiveFile.length())
                    archiveFile.delete()
                    callback.onError(10010,
                            application.getLocalResString(R.string.fat_file_not_exist))
                } else {
                    // An empty downMd5 skips verification. A mismatch deletes the archive and
                    // returns 12020 without installing.
                    if (downMd5.isNotEmpty()) {
                        val archiveFileMd5 = FileUtils.getFileMd5(archiveFile)
                        if (archiveFileMd5 != downMd5) {
                            FLog.e(TAG, "downloadAndUnzipLocalInterfaceFramework fail! archiveFileMd5:$archiveFileMd5" +
                                    " downMd5:$downMd5")
                            archiveFile.delete()
                            callback.onError(12020,
                                    application.getLocalResString(R.string.fin_applet_framework_md5_failed))
                            return
                        }
                    }
                    frameworkInfo.password = password
                    installFramework(finStoreConfig, frameworkInfo, archiveFile, useFTPKG, callback)
                }
            }

            // The partial archive is deleted before the error is forwarded, so a later attempt
            // does not find a leftover file at that path.
            override fun onError(code: Int, error: String) {
                FLog.d(TAG, "downloadAndUnzipLocalInterfaceFramework fail code:$code error:$error")
                archiveFile.delete()
                callback.onError(code, error)
            }
        })
    }

    /**
     * The OkHttp request comes prebuilt inside FinRequest. isStreamLoad chooses the ftpkg writer
     * or the plain archive writer, and the rest of the parameters only feed error reporting.
     */
    internal fun downloadFrameworkZip(
            type: Int,
            finStoreConfig: FinStoreConfig,
            frameworkInfo: FrameworkInfo,
            url: String,
            appId: String,
            appletId: String,
            sequence: Int,
            appletType: String,
            inGrayRelease: Boolean,
            groupId: String,
            isStreamLoad: Boolean,
            useFtpkg: Boolean,
            request: FinRequest<Void?>,
            callback: FinSimpleCallback<Void?>
    ) {
        try {
            val frameworkVersion = frameworkInfo.version

            // enqueue returns immediately, and OkHttp runs these callbacks on its dispatcher
            // threads, so the file writes happen off the caller's thread.
            client.newCall(request.request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val statusCode = response.code()
                    FLog.d(TAG, "downloadAndUnzipFramework statusCode:$statusCode")
                    // Only status 200 counts as success. Other 2xx codes, such as 206, take the
                    // error branch.
                    if (statusCode == 200) {
                        val storeName = finStoreConfig.storeName
                        // The lock key is the path of the file this branch writes: the stream-load
                        // framework file or the plain archive file.
                        var fileLockStr = if (isStreamLoad) {
                            AppUtils.getStreamLoadFrameworkFile(application, storeName, frameworkVersion).absolutePath
                        } else {
                            AppUtils.getFrameworkArchiveFile(application, storeName, frameworkInfo.version, frameworkInfo.sequence, false).absolutePath
                        }
                        // intern makes equal path strings the same object, so concurrent downloads
                        // of one file in this process wait on a single monitor. Without it, each
                        // call would lock a fresh String and never block.
                        fileLockStr = fileLockStr.intern()
                        synchronized(fileLockStr) {
                            if (isStreamLoad) {
                                // frameworkVersion is passed through but not used by the ftpkg
                                // writer.
                                downloadFtpkgFramework(finStoreConfig, frameworkInfo, response, frameworkVersion, useFtpkg, callback)
                            } else {
                                downloadArchiveFramework(finStoreConfig, frameworkInfo, response, useFtpkg, callback)
                            }
                        }
                    } else {
                        // Server error: translation starts from 12023 and the download-failed
                        // message, and the result goes to both the callback and the event.
                        val apiError: ApiError = ApiError.convert(response)
                        val errorResult = apiError.translateSpecificError(
                                12023,
                                application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed),
                                application
                        )
                        val errorMsg = errorResult.getErrorMsg(application)
                        FLog.e(TAG, "downloadAndUnzipFramework ${errorResult.getErrorMsg(application)}")
                        callback.onError(errorResult.getErrorLocalCode(application), errorMsg)
                        reportEvent(finStoreConfig, appId, appletId, sequence, appletType, inGrayRelease, frameworkVersion,
                                groupId, url, errorMsg, type)
                    }
                }

                // Transport failure: the caller always gets 12023 with the generic message, and
                // the exception text goes only to the event record.
                override fun onFailure(call: Call, e: IOException) {
                    val errorMsg = e.message.nullToEmpty()
                    FLog.d(TAG, "downloadAndUnzipFramework error", e)
                    callback.onError(12023,
                            application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed))
                    reportEvent(finStoreConfig, appId, appletId, sequence, appletType, inGrayRelease, frameworkVersion,
                            groupId, url, errorMsg, type)
                }
            })

        } catch (t: Throwable) {
            // Covers only the synchronous setup and enqueue. Exceptions thrown later inside
            // onResponse or onFailure do not reach this catch, and no event is recorded here.
            t.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", t)
            callback.onError(12023,
                    application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed))
        }
    }

    /**
     * Writes an ftpkg package to the archive path built with the true flag, checks its optional
     * SHA-256, then decompresses it.
     */
    private fun downloadFtpkgFramework(
            finStoreConfig: FinStoreConfig,
            frameworkInfo: FrameworkInfo,
            response: Response,
            @Suppress("UNUSED_PARAMETER") frameworkVersion: String?,
            useFtpkg: Boolean,
            callback: FinSimpleCallback<Void?>
    ) {
        // A null body ends with 12023 before any file or lock is touched.
        val body = response.body()
        if (body == null) {
            FLog.e(TAG, "downloadAndUnzipStreamFramework fail: response body is null")
            callback.onError(
                    12023,
                    application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
            return
        }

        val archiveFile = AppUtils.getFrameworkArchiveFile(application, finStoreConfig.storeName, frameworkInfo.version, frameworkInfo.sequence, true)
        var fileLock: FileLock? = null
        var fileLockStream: RandomAccessFile? = null
        try {
            // The ".lock" sidecar file's channel lock blocks until other processes release it. The
            // synchronized block in the caller covers threads of this process, where an
            // overlapping FileChannel lock would throw instead of waiting.
            fileLockStream = RandomAccessFile(File(archiveFile.absolutePath + ".lock"), "rw")
            // If locking throws, the stream is closed and fileLock stays null, so finally has no
            // lock to release.
            fileLock = try {
                fileLockStream.channel.lock()
            } catch (t: Throwable) {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFtpkgFramework fileLock error", t)
                IoUtils.closeQuietly(fileLockStream)
                null
            }
            // Checked again after the lock is held, because another holder may have finished the
            // same version meanwhile. When the package and archive both exist, the body is closed
            // unread and success is reported without writing.
            if (AppUtils.hasFtpkgFramework(application, finStoreConfig.storeName, frameworkInfo.version) && archiveFile.exists()) {
                body.close()
                callback.onSuccess(null)
                return
            }
            val inputStream = body.byteStream()

            inputStream.use {
                FileOutputStream(archiveFile).use { fos ->
                    val buf = ByteArray(8 * 1024)
                    var len: Int
                    var totalBytesRead = 0L
                    // contentLength() is -1 when the size is unknown, so progress is only logged
                    // for a known size. For example, 40960 of 81920 bytes read gives 50.
                    val contentLength = body.contentLength()

                    // read returns -1 at end of stream. also stores each count in len inside the
                    // loop condition.
                    while (inputStream.read(buf).also { len = it } != -1) {
                        fos.write(buf, 0, len)
                        totalBytesRead += len
                        if (contentLength > 0) {
                            val progress = (100 * totalBytesRead) / contentLength
                            FLog.d(TAG, "Download ftpkg framework progress: $progress%")
                        }
                    }
                    fos.flush()
                }
            }

            // Checked after both use blocks have closed the streams, so the length reflects
            // everything that was written.
            if (archiveFile.exists() && archiveFile.length() > 0) {
                // SHA-256 is checked only when supplied. A mismatch deletes the file and reuses
                // code 12020 with the MD5 message.
                if (frameworkInfo.ftpkgSha256.isNotNullOrEmpty()) {
                    val actualSha256 = FileUtils.getFileSha256(archiveFile)
                    if (actualSha256 != frameworkInfo.ftpkgSha256) {
                        FLog.e(TAG, "downloadAndUnzip ftpkg Framework fail! sha256 invalid. Expected: ${frameworkInfo.ftpkgSha256}, Got: $actualSha256")
                        archiveFile.delete()
                        callback.onError(
                                12020,
                                application.getLocalResString(R.string.fin_applet_framework_md5_failed)
                        )
                        return
                    }
                }
                // Runs before finally, so decompression happens while the file lock is still held.
                decompressFramework(finStoreConfig, frameworkInfo, archiveFile, useFtpkg, callback)
            } else {
                FLog.e(TAG, "downloadAndUnzip Ftpkg Framework fail! File is empty or does not exist")
                archiveFile.delete()
                callback.onError(
                        12023,
                        application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
                )
            }
        } catch (t: Throwable) {
            // Any failure, including I/O errors during the copy, deletes the partial file and
            // reports 12023.
            FLog.e(TAG, "downloadAndUncompress Ftpkg Framework error", t)
            archiveFile.delete()
            callback.onError(
                    12023,
                    application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
        } finally {
            // The lock is released before its RandomAccessFile is closed.
            fileLock?.close()
            IoUtils.closeQuietly(fileLockStream)
        }
    }

    /**
     * Writes the plain archive under the same two locks, then verifies and installs it. Both the
     * success and the failure route end in successCallback.
     */
    private fun downloadArchiveFramework(
            finStoreConfig: FinStoreConfig,
            frameworkInfo: FrameworkInfo,
            response: Response,
            useFtpkg: Boolean,
            callback: FinSimpleCallback<Void?>
    ) {
        // A var captured by successCallback. The catch block sets it to null, which steers the
        // callback into its failure branch.
        var archiveFile: File? = null
        val successCallback = successCallback@{
            val currentFile = archiveFile
            // A null file or a zero length means nothing usable was written, and it is reported as
            // 12023.
            if (currentFile != null && currentFile.length() > 0) {
                // An empty downMd5 skips verification. A mismatch deletes the file and reports
                // 12020.
                if (frameworkInfo.downMd5.isNotEmpty()) {
                    val archiveFileMd5 = FileUtils.getFileMd5(archiveFile)
                    if (archiveFileMd5 != frameworkInfo.downMd5) {
                        FLog.e(TAG, "downloadAndUnzipFramework fail! archiveFileMd5:$archiveFileMd5" +
                                " downMd5:${frameworkInfo.downMd5}")
                        archiveFile?.delete()
                        callback.onError(12020,
                                application.getLocalResString(R.string.fin_applet_framework_md5_failed))
                        return@successCallback
                    }
                }
                // packageSize is the archive's size in bytes, from File.length().
                eventCallback?.onEvent("download_framework_done", useFtpkg, mapOf("packageSize" to archiveFile!!.length()))
                installFramework(finStoreConfig, frameworkInfo, archiveFile!!, useFtpkg, callback)
            } else {
                FLog.e(TAG, "downloadAndUnzipFramework fail! length:" + archiveFile?.length())
                archiveFile?.delete()
                callback.onError(12023,
                        application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed))
            }
        }
        var fileLockStream: RandomAccessFile? = null
        var fileLock: FileLock? = null
        var inputStream: InputStream? = null
        var outFile: FileOutputStream? = null
        try {
            val file = AppUtils.getFrameworkArchiveFile(application, finStoreConfig.storeName, frameworkInfo.version, frameworkInfo.sequence, false)
            archiveFile = file
            fileLockStream = RandomAccessFile(File(file.absolutePath + ".lock"), "rw")
            fileLock = try {
                fileLockStream.channel.lock()
            } catch (t: Throwable) {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFramework fileLock error", t)
                IoUtils.closeQuietly(fileLockStream)
                null
            }
            // A null body throws here, and the catch below turns that into the 12023 failure
            // route.
            inputStream = response.body()!!.byteStream()
            outFile = FileOutputStream(file)
            val buf = ByteArray(1024*4) //用来存储每次读取到的字节
            var len: Int
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so >=
            // 0 stops at the same point as != -1.
            while (inputStream.read(buf).also { len = it } >= 0) {
                outFile.write(buf, 0, len)
            }
            outFile.flush()
            // Called inside try, so the MD5 check and installation run while the file lock is
            // still held.
            successCallback.invoke()
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", t)
            // Deletes the partial file and clears the reference, so successCallback reports 12023
            // instead of inspecting the leftovers.
            archiveFile?.delete()
            archiveFile = null
            successCallback.invoke()
        } finally {
            fileLock?.close()
            // The lock is released first, then the input, output and lock streams are closed
            // quietly.
            IoUtils.closeQuietly(inputStream, outFile, fileLockStream)
        }
    }

    /**
     * Decompresses an ftpkg package into the stream-load framework location through the core
     * manager. A 0 return means success. Only then are the version and metadata saved, which is
     * what ensureFramework later reads.
     */
    internal fun decompressFramework(finStoreConfig: FinStoreConfig, frameworkInfo: FrameworkInfo,
                                    ftpkgFile: File,
                                    useFtpkg: Boolean, callback: FinSimpleCallback<Void?>) {
        eventCallback?.onEvent("unzip_framework_start", useFtpkg)
        val ftpkgFrameworkFile = AppUtils.getStreamLoadFrameworkFile(application, finStoreConfig.storeName, frameworkInfo.version)
        val manager = CryptoUtil.CoreManagerHolder.getCoreManager()
        if (manager.makeDecompress(ftpkgFile.absolutePath, ftpkgFrameworkFile.absolutePath) == 0) {
            // The packageSize sent with the done marker is always 0 on this path.
            eventCallback?.onEvent("unzip_framework_done", useFtpkg, mapOf("packageSize" to 0L))
            FrameworkStorage.updateFrameworkVersion(application, finStoreConfig.storeName, frameworkInfo.version, null)
            FrameworkStorage.saveFrameworkInfo(application, finStoreConfig.storeName, frameworkInfo)
            callback.onSuccess(null)
        } else {
            callback.onError(13006,
                    application.getLocalResString(R.string.fin_applet_framework_unzip_failed))
        }
    }

    /**
     * Hands the unzip and any bookkeeping to FrameworkStorage.unzipFramework and maps its Boolean
     * result to onSuccess or 13006.
     */
    private fun installFramework(finStoreConfig: FinStoreConfig, frameworkInfo: FrameworkInfo,
                                 archiveFile: File,
                                 useFtpkg: Boolean, callback: FinSimpleCallback<Void?>) {
        eventCallback?.onEvent("unzip_framework_start", useFtpkg)
        val installed = FrameworkStorage.unzipFramework(application, finStoreConfig, archiveFile, frameworkInfo)
        if (installed) {
            eventCallback?.onEvent("unzip_framework_done", useFtpkg, mapOf("packageSize" to 0L))
            callback.onSuccess(null)
        } else {
            callback.onError(13006,
                    application.getLocalResString(R.string.fin_applet_framework_unzip_failed))
        }
    }

    /**
     * Records a framework failure, only for applets of type "release".
     */
    private fun reportEvent(finStoreConfig: FinStoreConfig, appId: String,
                            appletId: String,
                            sequence: Int, appletType: String, inGrayRelease: Boolean,
                            frameworkVersion: String, groupId: String,
                            url: String, error: String, type: Int) {
        if (appletType != "release") {
            return
        }

        // The timestamp is taken when the failure is reported, not when the request started.
        eventRecorder.updateEventDetailed(appId, appletId, sequence, inGrayRelease,
                frameworkVersion, groupId, finStoreConfig.apiServer, url, error,
                System.currentTimeMillis(), type)
    }

    /**
     * Delegates to clientLazy, so the first download builds the client and later downloads reuse
     * it.
     */
    private val client: OkHttpClient by clientLazy

    private companion object {
        /**
         * Log tag for this class's own messages. The Retrofit branches log under "RestUtil".
         */
        private const val TAG = "FrameworkManager"
    }
}
