/*
 * Downloads applet packages and subpackages into a per-store archive directory, verifies them by
 * hash, and hands the finished file back through FinRequestManager; it also looks up cached
 * applets and deletes stale archives. A full-package download runs downloadApplet, then
 * downloadAppletFile, then writeResponseToFile, then checks the digest and renames the temporary
 * file into place. Subpackages go through downloadSubpackageFromParams and downloadSubpackageFile.
 * From there they take either the HTTP path (downloadSubpackage, writeResponseToFile,
 * verifyAndInstallSubpackage) or a configured ILocalInterfaceAppletHandler. Failures go to
 * FinRequestManager.onRequestFailure together with a lambda that re-runs the same step. All HTTP
 * calls share one lazily built OkHttp client.
 */
package com.syvonix.lib.applet.appinfo

import android.app.Application
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.local.handler.toFetchAppletInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.addAppletHeaders
import com.syvonix.lib.applet.modules.ext.applyDebugMode
import com.syvonix.lib.applet.modules.ext.applyDefaultConfig
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.modules.ext.deleteFiles
import com.syvonix.lib.applet.modules.ext.filterFiles
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.request.dedup.FinRequest
import com.syvonix.lib.applet.request.dedup.FinRequestManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.IoUtils
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Needs the application for file paths, resources and the database; finAppConfig for debug mode
 * and the local handler class; finStoreConfig for the store name, SDK headers and API server used
 * in every request and path.
 */
class PackageDownloader(
    internal val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * A getter rather than a stored field, so DomainCrtDatabase.getInstance is called again on
     * every access instead of being captured at construction.
     */
    private val storageManager: DomainCrtDatabase
        get() = DomainCrtDatabase.getInstance(application)

    /**
     * Also re-resolved on each access through storageManager. findCachedApplet is its only reader
     * here.
     */
    private val appletStore: AppletCache
        get() = storageManager.appletCache

    /**
     * Wrapped in lazy so the client is built only when the first HTTP download starts. The same
     * instance then serves every later call from this downloader.
     */
    private val okHttpClientLazy = lazy {
        // The three chained calls each receive the value 100 in TimeUnit.SECONDS before the debug
        // and default settings are layered on.
        var builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        // Debug settings are applied before applyDefaultConfig, so the defaults are applied last
        // on the same builder.
        builder = builder.applyDebugMode(finAppConfig.isDebugMode)
        builder = builder.applyDefaultConfig()
        builder.build()
    }

    /**
     * Every access goes through okHttpClientLazy.value, so the first access triggers the build and
     * later ones reuse it.
     */
    private val okHttpClient: OkHttpClient
        get() = okHttpClientLazy.value

    /**
     * Returns a cached FinApplet only when its files look usable. For a single-package applet that
     * means a path naming this appId's archive that exists on disk. For a split applet, only a
     * non-null frameworkVersion is required. A blank appId or tag, or no stored record, gives
     * null.
     */
    fun findCachedApplet(appId: String?, tag: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }
        // The tag is parsed into the applet type used for the lookup, so a blank tag cannot select
        // a type and the method returns null.
        if (tag.isNullOrBlank()) {
            return null
        }
        val appletType = FinAppletType.parse(tag)
        // The third argument is passed as true for every lookup made here.
        val find = appletStore.fetchWithType(appId, appletType, true)
        if (find == null) {
            return null
        } else {
            // A null packages list is treated like an empty one, so such records fall into the
            // single-package branch below.
            val packages = find.packages ?: emptyList()
            if (packages.isEmpty()) {
                val path = find.path
                // A single-package record needs both a stored path and a framework version; either
                // being missing means nothing usable is cached.
                if (path.isNullOrEmpty() || find.frameworkVersion == null) {
                    return null
                } else if (path.endsWith("${appId}.zip") || path.endsWith("${appId}.ftpkg.z")) {
                    // Existence is checked only here. Split applets with packages are returned
                    // without any file check.
                    if (File(path).exists()) {
                        return find
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            } else {
                // With subpackages present, only the framework version decides the result.
                return if (find.frameworkVersion == null) {
                    null
                } else {
                    find
                }
            }
        }
    }

    /**
     * Starts a full applet download. The URL is chosen first and SDK headers are added; the actual
     * transfer is then handed to FinRequestManager.requestWithoutDuplicate keyed by the URL. A
     * blank URL is reported straight to callback with error 12012 and nothing is enqueued.
     */
    fun downloadApplet(
        retryType: Int, finApplet: FinApplet, frameworkVersion: String, callback: FinCallback<File>
    ) {
        var url: String
        val groupId = finApplet.groupId.nullToEmpty()
        // The ftpkg URL wins whenever it is non-empty. This flag also decides the file suffix and
        // whether SHA-256 or MD5 is checked later.
        val isFtpkg: Boolean = !TextUtils.isEmpty(finApplet.ftpkgUrl)
        if (isFtpkg) {
            url = finApplet.ftpkgUrl.nullToEmpty()
        } else {
            url = finApplet.url.nullToEmpty()
        }
        // isBlank also rejects whitespace-only URLs, which nullToEmpty leaves untouched.
        if (url.isBlank()) {
            callback.onError(
                12012,
                application.getLocalResString(R.string.fin_applet_applet_url_null).defaultIfEmpty()
            )
            return
        }
        // Headers come from the store's sdkKey, fingerprint and cryptType. The addHeader call receives
        // "organId" and the group id, which is empty when the applet has none.
        val request =
            Request.Builder().addAppletHeaders(
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
                .addHeader("organId", groupId)
                .url(url)
                .build()

        // The FinRequest bundles the URL, the prepared OkHttp request and the caller's callback.
        // Later steps report through it rather than calling callback directly.
        val finRequest = FinRequest(
            url,
            request,
            callback
        )
        // The lambda is the only place the HTTP transfer is started. Whether and when it runs is
        // decided by FinRequestManager.
        FinRequestManager.requestWithoutDuplicate(finRequest) {
            downloadAppletFile(retryType, finApplet, url, frameworkVersion, isFtpkg, finRequest)
        }
    }

    /**
     * Performs one HTTP attempt for the full applet package. On 200 the body is written to a
     * temporary file, its digest is checked, and it is renamed into the archive folder before
     * onRequestSuccess. Any other outcome goes to retryAfterAuth, which can call this method again
     * with a new request.
     */
    private fun downloadAppletFile(
        retryType: Int, finApplet: FinApplet, url: String, frameworkVersion: String,
        isFtpkg: Boolean, finRequest: FinRequest<File>
    ) {
        val appId = finApplet.id.nullToEmpty()
        val appVersion = finApplet.version.nullToEmpty()
        // A missing sequence becomes -1 in the failure events recorded below.
        val appSequence = finApplet.sequence.orElse(-1)
        val appletType = finApplet.appletType.nullToEmpty()
        val fileMd5 = finApplet.fileMd5.nullToEmpty()
        // The SHA-256 value is used only when the package is ftpkg; fileMd5 is used otherwise.
        val fileSHA256 = finApplet.ftpkgSha256.nullToEmpty()
        val grayRelease = finApplet.inGrayRelease
        val groupId = finApplet.groupId.nullToEmpty()

        FLog.d(
            "FinAppDownloader",
            "downloadApplet frameworkVersion:$frameworkVersion;finRequest:$finRequest"
        )

        logDownloadRequest(appId, url)
        // enqueue runs asynchronously, so both callbacks below execute on OkHttp's threads, not on
        // the caller's.
        okHttpClient.newCall(finRequest.request).enqueue(object : Callback {
            // Network-level failure: the exception message is logged, sent to retryAfterAuth with
            // code 12024, and recorded as a download event.
            override fun onFailure(call: Call, e: IOException) {
                val message = e.message.nullToEmpty()
                logDownloadResponse(false, appId, url, null, message)
                retryAfterAuth(
                    retryType,
                    12024,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_applet_file_failed
                    ),
                    finApplet,
                    url,
                    frameworkVersion,
                    isFtpkg,
                    finRequest
                )
                // Recorded after retryAfterAuth returns, using the same message, so each failed
                // attempt adds its own event.
                recordDownloadEvent(
                    appId,
                    appVersion,
                    appSequence,
                    appletType,
                    grayRelease,
                    frameworkVersion,
                    groupId,
                    url,
                    message,
                    retryType
                )
            }

            // Only status 200 is treated as a body to save. Every other status is converted
            // through ApiError in the else branch.
            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FLog.d("FinAppDownloader", "statusCode : $statusCode")
                if (statusCode == 200) {
                    // The folder is keyed by store, app id, applet type, version and MD5. A
                    // different version or digest therefore lands in a separate directory.
                    val folderPath = AppUtils.getAppletVersionDir(
                        application,
                        finStoreConfig.storeName,
                        appId,
                        appletType,
                        appVersion,
                        fileMd5
                    )
                    val folder = File(folderPath)
                    // mkdirs failure is only printed. A missing folder then surfaces as a failed
                    // write or rename further on.
                    if (!folder.exists()) {
                        try {
                            folder.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The local name depends only on appId and the ftpkg flag. The remote file
                    // name is not used for full packages.
                    val localFileName = FileUtils.getAppletFileName(appId, isFtpkg)
                    val downloadingFile =
                        writeResponseToFile(
                            response,
                            finRequest,
                            appId,
                            url,
                            localFileName,
                            appletType,
                            appVersion,
                            fileMd5
                        )
                    // writeResponseToFile returns null on any exception or an empty body. Both
                    // cases are treated as a download failure with code 12024.
                    if (downloadingFile == null || downloadingFile.length() <= 0L) {
                        retryAfterAuth(
                            retryType,
                            12024,
                            application.getLocalResString(
                                R.string.fin_applet_error_code_download_applet_file_failed
                            ),
                            finApplet,
                            url,
                            frameworkVersion,
                            isFtpkg,
                            finRequest
                        )
                    } else {
                        // Example: when ftpkgUrl is set, the file's SHA-256 is compared with
                        // ftpkgSha256. Otherwise its MD5 is compared with fileMd5.
                        val expectMD5 = if (isFtpkg) fileSHA256 else fileMd5
                        val calculatedMD5 =
                            if (isFtpkg) FileUtils.getFileSha256(downloadingFile) else FileUtils.getFileMd5(downloadingFile)
                        // An empty expected value skips verification entirely, so the file is
                        // accepted as downloaded.
                        if (expectMD5.isNotEmpty() && expectMD5 != calculatedMD5) {
                            val errorMsg = application.getLocalResString(R.string.fin_applet_applet_md5_failed)
                            logDownloadResponse(false, appId, url, localFileName, errorMsg)
                            // Digest mismatch is reported with code 12018. The temporary file is
                            // not deleted here.
                            retryAfterAuth(
                                retryType,
                                12018,
                                application.getLocalResString(R.string.fin_applet_applet_md5_failed).defaultIfEmpty(),
                                finApplet,
                                url,
                                frameworkVersion,
                                isFtpkg,
                                finRequest
                            )
                        } else {
                            // The final file sits next to the ".downloading" file in the same
                            // folder. Any older copy is removed first so the rename can take its
                            // name.
                            val filePath = buildArchivePath(folderPath, localFileName)
                            val downloadedFile = File(filePath)
                            if (downloadedFile.exists()) {
                                downloadedFile.delete()
                            }
                            // renameTo returns false instead of throwing, so its result is the
                            // only sign that the move failed.
                            if (!downloadingFile.renameTo(downloadedFile)) {
                                retryAfterAuth(
                                    retryType,
                                    12024,
                                    application.getLocalResString(
                                        R.string.fin_applet_error_code_download_applet_file_failed
                                    ),
                                    finApplet,
                                    url,
                                    frameworkVersion,
                                    isFtpkg,
                                    finRequest
                                )
                            } else {
                                logDownloadResponse(true, appId, url, downloadedFile.name, null)
                                // The renamed file, not the temporary one, is handed to
                                // FinRequestManager as the result.
                                FinRequestManager.onRequestSuccess(
                                    finRequest,
                                    downloadedFile
                                )
                            }
                        }
                    }
                } else {
                    // The response is turned into an ApiError. Code 12024 and its message are
                    // supplied to translateSpecificError, and the resulting local code and message
                    // are what get retried and logged.
                    val error = ApiError.convert(response).translateSpecificError(
                        12024,
                        application.getLocalResString(
                            R.string.fin_applet_error_code_download_applet_file_failed
                        ),
                        application
                    )
                    val message = error.getErrorMsg(application).nullToEmpty()
                    logDownloadResponse(false, appId, url, null, message)
                    retryAfterAuth(
                        retryType,
                        error.getErrorLocalCode(application),
                        message,
                        finApplet,
                        url,
                        frameworkVersion,
                        isFtpkg,
                        finRequest
                    )
                    recordDownloadEvent(
                        appId,
                        appVersion,
                        appSequence,
                        appletType,
                        grayRelease,
                        frameworkVersion,
                        groupId,
                        url,
                        message,
                        retryType
                    )
                }
            }
        })
    }

    /**
     * Forwards a failure of the full-package download to FinRequestManager. The lambda re-runs
     * downloadAppletFile with the same applet, URL, framework version and ftpkg flag, but with the
     * FinRequest handed to it.
     */
    private fun retryAfterAuth(
        retryType: Int,
        errorCode: Int,
        errorMsg: String,
        finApplet: FinApplet,
        url: String,
        frameworkVersion: String,
        isFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        FinRequestManager.onRequestFailure(
            errorCode, errorMsg, finRequest
        ) { request ->
            downloadAppletFile(
                retryType,
                finApplet,
                url,
                frameworkVersion,
                isFtpkg,
                request
            )
        }
    }

    /**
     * Joins a directory and a name with exactly one slash when the directory has at most one
     * trailing slash: "a/b/" and "a/b" both give "a/b/x.zip".
     */
    fun buildArchivePath(path: String, subPath: String): String {
        return path.removeSuffix("/") + "/" + subPath
    }

    /**
     * Adapts a FinAppInfo into the parameter form, using its from value as retryType. force is
     * always false on this route.
     */
    fun downloadSubpackageForAppInfo(
        finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>
    ) {
        downloadSubpackageFromParams(
            retryType = finAppInfo.from,
            frameworkVersion = finAppInfo.frameworkVersion,
            finApplet = finAppInfo.toFinApplet(),
            pack = pack,
            force = false,
            callback = callback
        )
    }

    /**
     * Unpacks the applet's nullable fields into defaults: empty strings, and -1 for a missing
     * sequence. It then starts the subpackage flow with them.
     */
    fun downloadSubpackageFromParams(
        retryType: Int,
        force: Boolean,
        frameworkVersion: String,
        finApplet: FinApplet,
        pack: Package,
        callback: FinCallback<File>
    ) {
        downloadSubpackageFile(
            retryType,
            finApplet,
            finApplet.id.nullToEmpty(),
            finApplet.version.nullToEmpty(),
            finApplet.sequence.orElse(-1),
            finApplet.appletType.nullToEmpty(),
            finApplet.fileMd5.nullToEmpty(),
            finApplet.inGrayRelease,
            frameworkVersion,
            finApplet.groupId.nullToEmpty(),
            pack,
            finApplet.extraData ?: emptyMap(),
            force,
            callback
        )
    }

    /**
     * Validates the subpackage and builds its request, then chooses the transport. Local-interface
     * applets use the configured handler; all others go over HTTP. A blank URL (12013) or a blank
     * package name (12014) is reported directly to callback and stops the flow.
     */
    private fun downloadSubpackageFile(
        retryType: Int,
        finApplet: FinApplet,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        fileMd5: String,
        grayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        extraData: Map<String, Any?>,
        force: Boolean,
        callback: FinCallback<File>
    ) {
        var url: String
        // As with full packages, a non-empty ftpkg URL takes priority over fileUrl.
        val isFtpkg: Boolean = !TextUtils.isEmpty(pack.ftpkgUrl)
        if (isFtpkg) {
            url = pack.ftpkgUrl.toString()
        } else {
            url = pack.fileUrl.nullToEmpty()
        }
        if (url.isBlank()) {
            callback.onError(
                12013,
                application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_download_url_invalid)
                    .defaultIfEmpty()
            )
            return
        }

        val remoteFileName = pack.name
        if (remoteFileName.isNullOrBlank()) {
            callback.onError(
                12014,
                application.getLocalResString(
                    R.string.fin_applet_error_code_applet_subpackage_filename_invalid
                ).defaultIfEmpty()
            )
            return
        }

        // The suffix follows the chosen URL. Example: name "sub1" with an ftpkg URL gives
        // "sub1.ftpkg.z"; without one it gives "sub1.zip".
        val localSuffix = if (isFtpkg) {
            ".ftpkg.z"
        } else {
            ".zip"
        }
        val localFileName = remoteFileName + localSuffix
        // Built the same way for both paths, even though only the HTTP path sends it. The local
        // path still uses finRequest as the key for success and failure reporting.
        val okRequest =
            Request.Builder().addAppletHeaders(
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
                .addHeader("organId", groupId)
                .url(url)
                .build()
        // Keyed by the chosen URL, the same way downloadApplet keys its FinRequest.
        val finRequest = FinRequest(
            url,
            okRequest,
            callback
        )
        FinRequestManager.requestWithoutDuplicate(finRequest) {
            // 对于Local API实现的小程序，
            // 不走HTTP的方式进行下载，
            // 而是调用配置的 ILocalInterfaceAppletHandler 进行下载。
            if (finApplet.isLocalInterfaceApplet) {
                retryLocalInterfaceSubpackage(
                    finApplet,
                    appId,
                    appletType,
                    appVersion,
                    fileMd5,
                    pack,
                    url,
                    localFileName,
                    extraData,
                    finRequest,
                    callback
                )
            } else {
                downloadSubpackage(
                    retryType,
                    finApplet,
                    appId,
                    appVersion,
                    appSequence,
                    appletType,
                    fileMd5,
                    grayRelease,
                    frameworkVersion,
                    groupId,
                    pack,
                    url,
                    localFileName,
                    isFtpkg,
                    force,
                    finRequest
                )
            }
        }
    }

    /**
     * 下载本地接口的小程序包。
     * 调用配置的 ILocalInterfaceAppletHandler 进行下载。
     * 进行封装处理，使之与 HTTP 方式进行下载处理相同。
     */
    @Suppress("LongParameterList")
    internal fun retryLocalInterfaceSubpackage(
        finApplet: FinApplet,
        appId: String,
        appletType: String,
        appVersion: String,
        fileMd5: String,
        pack: Package,
        url: String,
        localFileName: String,
        extraData: Map<String, Any?>,
        finRequest: FinRequest<File>,
        callback: FinCallback<File>
    ) {
        // Wraps the configured ILocalInterfaceAppletHandler so it behaves like the HTTP path: same
        // archive folder, same local file name, and results reported through the FinRequest.
        val localInterfaceClass: Class<out ILocalInterfaceAppletHandler> =
            finAppConfig.localInterfaceAppletHandlerClass
        // The factory may return null. That case is treated as a request failure rather than a
        // thrown error.
        val localApi = LocalInterfaceAppletHandlerLoader.load(localInterfaceClass)

        if (localApi == null) {
            // Failure code 13021. Its retry lambda calls this same method again, so any retry
            // makes a new attempt to create the handler instance.
            FinRequestManager.onRequestFailure(
                13021,
                application.getLocalResString(
                    R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                ),
                finRequest
            ) {
                retryLocalInterfaceSubpackage(
                    finApplet,
                    appId,
                    appletType,
                    appVersion,
                    fileMd5,
                    pack,
                    url,
                    localFileName,
                    extraData,
                    it,
                    callback
                )
            }
            return
        }

        // The store's API server, which may be null, and the app id seed the request object given
        // to the handler.
        val apiServer: String? = finStoreConfig.apiServer
        val request: LocalInterfaceFinAppletRequest =
            IFinAppletRequest.fromLocalInterface(apiServer, appId)

        // A blank applet type leaves the request's app type unset instead of parsing an empty
        // string.
        if (appletType.isNotBlank()) {
            val type: FinAppletType = FinAppletType.parse(appletType)
            request.setAppType(type)
        }

        @Suppress("UNCHECKED_CAST")
        request.setExtraData(extraData as Map<String, Any>)

        val fetchAppletInfo: FetchAppletInfo = finApplet.toFetchAppletInfo()
        // Null page entries become empty strings. A null pages list stays null.
        val pages = pack.pages?.map { it.nullToEmpty() }
        // Every field of the package is copied into FetchPackage so the handler sees the same
        // metadata the HTTP path would use.
        val fetchPackage: FetchPackage = FetchPackage(
            pack.fileMd5,
            pack.fileUrl,
            pack.filename,
            pack.ftpkgUrl,
            pack.ftpkgSha256,
            pack.independent,
            pack.name,
            pages,
            pack.root
        )
        // Uses the applet's fileMd5 for the folder, the same key the HTTP path uses, so both
        // transports write to one location.
        val dir = AppUtils.getAppletVersionDir(
            application,
            finStoreConfig.storeName,
            appId,
            appletType,
            appVersion,
            fileMd5
        )
        // This is the subpackage's own digest, unlike fileMd5 above. It is what the callback
        // receives for checking the result.
        val md5 = pack.fileMd5.nullToEmpty()
        // The folder is created before the handler runs, so the handler can write straight to the
        // target file.
        val tempFile = File(dir)
        if (tempFile.exists().not()) {
            try {
                tempFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The target is the final file name directly. No ".downloading" temporary file is involved
        // on this path.
        val file = File((buildArchivePath(dir, localFileName)))

        FLog.d(
            "FinAppDownloader",
            "downloadLocalInterfaceSubpackage, $appId, ${pack.filename}"
        )

        // SubpackageDownloadCallback receives this downloader, the target file, the expected MD5,
        // the FinRequest and the caller's callback, so the handler's result is processed there.
        localApi.downloadApplet(
            application,
            request,
            fetchAppletInfo,
            fetchPackage,
            file,
            SubpackageDownloadCallback(
                this,
                file,
                md5,
                appId,
                pack,
                finRequest,
                finApplet,
                appletType,
                appVersion,
                fileMd5,
                url,
                localFileName,
                extraData,
                callback
            )
        )
    }

    /**
     * Performs one HTTP attempt for a subpackage. An already present local file short-circuits to
     * success unless force is set. Otherwise the body is written, then verified and moved by
     * verifyAndInstallSubpackage. Failures go to fetchSubpackage, which can call this method
     * again.
     */
    @Suppress("LongParameterList")
    private fun downloadSubpackage(
        retryType: Int,
        finApplet: FinApplet,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        fileMd5: String,
        grayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        url: String,
        localFileName: String,
        isFtpkg: Boolean,
        force: Boolean,
        finRequest: FinRequest<File>
    ) {
        FLog.d("FinAppDownloader", "downloadSubpackage finRequest : $finRequest")

        val folderPath = AppUtils.getAppletVersionDir(
            application,
            finStoreConfig.storeName,
            appId,
            appletType,
            appVersion,
            fileMd5
        )
        // Plain concatenation, not buildArchivePath, so no separator is inserted between folder
        // and name.
        val fullPath = folderPath + localFileName
        val file = File(fullPath)
        // Unless force is set, an existing file is returned as-is without a new download or any
        // digest check.
        if (file.exists() && !force) {
            FLog.d("FinAppDownloader", "downloadSubpackage $localFileName already exist")
            FinRequestManager.onRequestSuccess(
                finRequest,
                file
            )
        } else {
            logDownloadRequest(appId, url)
            okHttpClient.newCall(finRequest.request).enqueue(object : Callback {
                // Network failure is reported with code 12017 and a failure event is recorded.
                // This mirrors the full-package path.
                override fun onFailure(call: Call, e: IOException) {
                    val message = e.message.nullToEmpty()
                    logDownloadResponse(false, appId, url, null, message)
                    fetchSubpackage(
                        retryType,
                        12017,
                        application.getLocalResString(
                            R.string.fin_applet_error_code_download_applet_subpackage_failed
                        ).defaultIfEmpty(),
                        finApplet,
                        appId,
                        appVersion,
                        appSequence,
                        appletType,
                        fileMd5,
                        grayRelease,
                        frameworkVersion,
                        groupId,
                        pack,
                        url,
                        localFileName,
                        isFtpkg,
                        force,
                        finRequest
                    )
                    recordDownloadEvent(
                        appId,
                        appVersion,
                        appSequence,
                        appletType,
                        grayRelease,
                        frameworkVersion,
                        groupId,
                        url,
                        message,
                        retryType
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val statusCode = response.code()
                    FLog.d("FinAppDownloader", "statusCode : $statusCode")
                    if (statusCode == 200) {

                        // The expected digest is read before writing. A missing value for the
                        // chosen format becomes empty, which skips the comparison.
                        val sha256OrTemplateMD5 = if (isFtpkg) {
                            pack.ftpkgSha256.nullToEmpty()
                        } else {
                            pack.fileMd5.nullToEmpty()
                        }

                        // The directory is keyed by the applet's fileMd5, so the temporary file
                        // shares the folder of the existing-file check above.
                        val downloadingFile = writeResponseToFile(
                            response,
                            finRequest,
                            appId,
                            url,
                            localFileName,
                            appletType,
                            appVersion,
                            fileMd5
                        )

                        // Called even when writing produced null. verifyAndInstallSubpackage turns
                        // that case into a 12017 failure.
                        verifyAndInstallSubpackage(
                            retryType,
                            downloadingFile,
                            file,
                            finApplet,
                            appId,
                            appVersion,
                            appSequence,
                            appletType,
                            fileMd5,
                            sha256OrTemplateMD5,
                            isFtpkg,
                            grayRelease,
                            groupId,
                            localFileName,
                            pack,
                            url,
                            frameworkVersion,
                            finRequest,
                            force
                        )
                    } else {
                        // Same ApiError translation as the full-package path, but with the
                        // subpackage code 12017 and message.
                        val error = ApiError.convert(response).translateSpecificError(
                            12017,
                            application.getLocalResString(
                                R.string.fin_applet_error_code_download_applet_subpackage_failed
                            ).defaultIfEmpty(),
                            application
                        )
                        val message = error.getErrorMsg(application).nullToEmpty()
                        logDownloadResponse(false, appId, url, null, message)
                        fetchSubpackage(
                            retryType,
                            error.getErrorLocalCode(application),
                            message,
                            finApplet,
                            appId,
                            appVersion,
                            appSequence,
                            appletType,
                            fileMd5,
                            grayRelease,
                            frameworkVersion,
                            groupId,
                            pack,
                            url,
                            localFileName,
                            isFtpkg,
                            force,
                            finRequest
                        )
                        // Recorded after fetchSubpackage returns, giving one event per failed HTTP
                        // status.
                        recordDownloadEvent(
                            appId,
                            appVersion,
                            appSequence,
                            appletType,
                            grayRelease,
                            frameworkVersion,
                            groupId,
                            url,
                            message,
                            retryType
                        )
                    }
                }
            })
        }
    }

    /**
     * Streams the response body into "<archive folder>/<localFileName>.downloading" and returns
     * that file. It returns null when the result is empty or any Throwable occurs; in both cases
     * the partial file is deleted. Progress is reported to finRequest.callback while writing.
     * Streams are closed in every case.
     */
    private fun writeResponseToFile(
        response: Response,
        finRequest: FinRequest<File>,
        appId: String,
        url: String,
        localFileName: String,
        appletType: String,
        version: String,
        md5: String
    ): File? {
        // The folder is built from the same key as the callers' final location, so the later
        // rename stays within one directory.
        val downloadingFilePath = AppUtils.getAppletVersionDir(
            application,
            finStoreConfig.storeName,
            appId,
            appletType,
            version,
            md5
        )
        val tmpFile = File(downloadingFilePath)
        if (tmpFile.exists().not()) {
            try {
                tmpFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        var downloadingFile: File? = null
        try {
            // Example: folder "/d/app/" and name "abc.zip" give "/d/app/abc.zip.downloading".
            val fullPath = buildArchivePath(downloadingFilePath, localFileName)
            val file = File("$fullPath.downloading")
            downloadingFile = file
            // A null body throws here. The catch below turns that into a null result.
            inputStream = response.body()!!.byteStream()
            // OkHttp's contentLength is -1 when the length is unknown. That value is then reported
            // as totalLen.
            val totalLength = response.body()!!.contentLength().toInt()
            var writtenLength = 0
            outputStream = FileOutputStream(file)
            val buffer = ByteArray(4 * 1024)
            var length: Int
            var progressTime = 0L
            // read returns -1 at end of stream. A read of 0 bytes keeps looping without writing
            // anything.
            while (inputStream.read(buffer).also { length = it } >= 0) {
                outputStream.write(buffer, 0, length)
                writtenLength += length
                // The callback is read again on every chunk, so a callback that is null skips
                // progress reporting without affecting the write.
                val callback = finRequest.callback
                if (callback != null) {
                    // The first chunk only starts the clock. Reports then come at most every 500
                    // ms: with chunks at 0, 200 and 600 ms, only the 600 ms chunk reports.
                    if (progressTime == 0L) {
                        progressTime = System.currentTimeMillis()
                    } else {
                        val time = System.currentTimeMillis()
                        // Progress is a JSON string with totalLen and writtenLen, sent with the
                        // HTTP status code.
                        if (time - progressTime >= 500) {
                            callback.onProgress(
                                response.code(),
                                JSONObject().put("totalLen", totalLength)
                                    .put("writtenLen", writtenLength).toString()
                            )
                            progressTime = time
                        }
                    }
                }
            }
            outputStream.flush()
            // A zero-length result is deleted and returned as null, so callers never receive an
            // empty file from here.
            if (file.length() <= 0L) {
                file.delete()
                downloadingFile = null
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers the !! null body and errors from the callback's
            // onProgress.
            t.printStackTrace()
            logDownloadResponse(false, appId, url, localFileName, t.localizedMessage)
            // downloadingFile is set before the stream opens, so a failure while reading still
            // removes the partial file.
            downloadingFile?.delete()
            downloadingFile = null
        } finally {
            // Runs on both success and failure. Either stream may still be null if the error
            // happened before it was opened.
            IoUtils.closeQuietly(inputStream, outputStream)
        }
        return downloadingFile
    }

    /**
     * Finishes a subpackage download. A non-empty file with a matching (or empty) expected digest
     * is moved onto the target and reported as success. A mismatch deletes the temporary file and
     * fails with 12019. A null file, an empty file or a failed rename fails with 12017.
     */
    @Suppress("LongParameterList")
    private fun verifyAndInstallSubpackage(
        retryType: Int,
        downloadingFile: File?,
        file: File,
        finApplet: FinApplet,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        fileMd5: String,
        sha256OrTemplateMD5: String,
        isFtpkg: Boolean,
        grayRelease: Boolean,
        groupId: String,
        localFileName: String,
        pack: Package,
        url: String,
        frameworkVersion: String,
        finRequest: FinRequest<File>,
        force: Boolean
    ) {
        if (downloadingFile != null && downloadingFile.length() > 0L) {
            // SHA-256 is computed for ftpkg packages and MD5 otherwise, matching how the expected
            // value was chosen by the caller.
            val calculatedMD5 =
                if (isFtpkg) FileUtils.getFileSha256(downloadingFile) else FileUtils.getFileMd5(downloadingFile)
            // An empty expected digest skips the comparison, so the file is accepted unchecked.
            if (sha256OrTemplateMD5.isNotEmpty() && sha256OrTemplateMD5 != calculatedMD5) {
                downloadingFile.delete()
                logDownloadResponse(
                    false,
                    appId,
                    url,
                    localFileName,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_applet_subpackage_check_md5_failed
                    ).defaultIfEmpty()
                )
                fetchSubpackage(
                    retryType,
                    12019,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_applet_subpackage_check_md5_failed
                    ).defaultIfEmpty(),
                    finApplet,
                    appId,
                    appVersion,
                    appSequence,
                    appletType,
                    fileMd5,
                    grayRelease,
                    frameworkVersion,
                    groupId,
                    pack,
                    url,
                    localFileName,
                    isFtpkg,
                    force,
                    finRequest
                )
            } else {
                // The old target is removed first so renameTo can reuse its name.
                if (file.exists()) {
                    file.delete()
                }
                if (!downloadingFile.renameTo(file)) {
                    fetchSubpackage(
                        retryType,
                        12017,
                        application.getLocalResString(
                            R.string.fin_applet_error_code_download_applet_subpackage_failed
                        ).defaultIfEmpty(),
                        finApplet,
                        appId,
                        appVersion,
                        appSequence,
                        appletType,
                        fileMd5,
                        grayRelease,
                        frameworkVersion,
                        groupId,
                        pack,
                        url,
                        localFileName,
                        isFtpkg,
                        force,
                        finRequest
                    )
                } else {
                    logDownloadResponse(true, appId, url, localFileName, null)
                    // The renamed target file is the result passed back to the FinRequest.
                    FinRequestManager.onRequestSuccess(finRequest, file)
                }
            }
        } else {
            // Covers both a null result from writeResponseToFile and an empty file.
            fetchSubpackage(
                retryType,
                12017,
                application.getLocalResString(
                    R.string.fin_applet_error_code_download_applet_subpackage_failed
                ).defaultIfEmpty(),
                finApplet,
                appId,
                appVersion,
                appSequence,
                appletType,
                fileMd5,
                grayRelease,
                frameworkVersion,
                groupId,
                pack,
                url,
                localFileName,
                isFtpkg,
                force,
                finRequest
            )
        }
    }

    /**
     * Forwards a subpackage failure to FinRequestManager. The lambda re-runs downloadSubpackage
     * with all the original arguments and the request it is handed. That re-run repeats the
     * existing-file check before any new network call.
     */
    @Suppress("LongParameterList")
    private fun fetchSubpackage(
        retryType: Int,
        errorCode: Int,
        errorMsg: String,
        finApplet: FinApplet,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        fileMd5: String,
        grayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        url: String,
        localFileName: String,
        isFtpkg: Boolean,
        force: Boolean,
        finRequest: FinRequest<File>
    ) {
        FinRequestManager.onRequestFailure(
            errorCode, errorMsg, finRequest
        ) {
            downloadSubpackage(
                retryType,
                finApplet,
                appId,
                appVersion,
                appSequence,
                appletType,
                fileMd5,
                grayRelease,
                frameworkVersion,
                groupId,
                pack,
                url,
                localFileName,
                isFtpkg,
                force,
                it
            )
        }
    }

    /**
     * Sends a download-failure event with the store's API server and the current time. It does
     * this only for applets whose type string is exactly "release"; every other type returns
     * without recording.
     */
    private fun recordDownloadEvent(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        grayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        message: String,
        retryType: Int
    ) {
        // An exact, case-sensitive comparison: any other value, including an empty string, skips
        // recording.
        if (appletType != "release") {
            return
        }

        eventRecorder.updateEventDetailed(
            appId,
            version,
            sequence,
            grayRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            url,
            message,
            System.currentTimeMillis(),
            retryType
        )
    }

    /**
     * Collects the old applet's archive files and passes them, or null when nothing qualifies, to
     * deleteFiles.
     */
    fun cleanOldArchives(oldApplet: FinApplet?) {
        val oldArchives: List<File>? = collectOldArchiveFiles(oldApplet)
        deleteFiles(oldArchives)
    }

    /**
     * Returns null unless the old applet has a non-blank id, type and fileMd5 and its archive
     * directory exists as a directory with matching type subdirectories. Otherwise it lists the
     * files that LocalPackageFileFilter selects in each of those subdirectories.
     */
    private fun collectOldArchiveFiles(oldApplet: FinApplet?): List<File>? {
        if (oldApplet == null) {
            return null
        }
        val appId = oldApplet.id
        if (appId.isNullOrBlank()) {
            return null
        }
        val type = oldApplet.appletType
        if (type.isNullOrBlank()) {
            return null
        }
        val fileMd5 = oldApplet.fileMd5
        if (fileMd5.isNullOrBlank()) {
            return null
        }
        // The directory is per app within the store, one level above the per-type folders that
        // getArchivePath produces.
        val dir = AppUtils.getAppArchiveDir(application, finStoreConfig.storeName, appId)
        if (dir.exists()) {
            if (dir.isDirectory) {
                // listFiles can return null on an I/O error. isNullOrEmpty below treats that the
                // same as no matches.
                val localPackageDirList: Array<File>? = dir.listFiles(AppletTypeNameFilter)
                if (localPackageDirList.isNullOrEmpty()) {
                    return null
                }
                val version = oldApplet.version
                val packageList = oldApplet.packages
                // Each type folder is filtered with its own name, together with the old applet's
                // package list, type, version and fileMd5. The per-folder lists are then flattened
                // into one list.
                val oldAppletArchiveFiles: List<File> = localPackageDirList
                    .map { typeDir ->
                        val localAppletType: String = typeDir.name
                        typeDir.filterFiles(
                            LocalPackageFileFilter(
                                localAppletType,
                                packageList,
                                type,
                                version,
                                fileMd5
                            )
                        )
                    }.flatten()
                // The full paths are logged before being returned for deletion.
                FLog.d(
                    "FinAppDownloader",
                    "getOldAppletArchiveFiles ${oldAppletArchiveFiles.map { it.absolutePath }}"
                )
                return oldAppletArchiveFiles
            } else {
                return null
            }
        } else {
            return null
        }
    }
}
