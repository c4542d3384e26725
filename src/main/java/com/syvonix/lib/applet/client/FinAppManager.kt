package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.internal.apm.PrivateApmReporter
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.internal.verify.InitConfigVerifier
import com.syvonix.lib.applet.ipc.ApiCallback as IpcApiCallback
import com.syvonix.lib.applet.ipc.IpcCall
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.loader.LocalFrameworkLoader
import com.syvonix.lib.applet.main.AppearanceConfig
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.main.startErrorPage
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.CheckLicenseResult
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.ext.fileName
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isLessThan
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.rest.cookiejar.persistence.AppletCookiePersistor
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.CryptoUtil
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File
import java.util.Comparator
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds one Application and one FinAppConfig for its whole life. Every store, cache and
 * SharedPreferences lookup goes through that Application, and the config supplies keys, applet
 * text and the configured store list.
 */
class FinAppManager(
        internal val application: Application,
        private val finAppConfig: FinAppConfig
) {

    /**
     * Holds the keys (codeId or appId) of starts begun in the last two seconds.
     * checkStartAppInterval adds to it on the calling thread and removes from it in a delayed task
     * on the main handler, so a concurrent set is used. It is internal, so other classes in the
     * module can also read it.
     */
    internal var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * Resolves an API server string to its FinStore and supplies the default store and the full
     * store list. It is built on first use from the same application and config.
     */
    private val finStores by lazy {
        FinStores(application, finAppConfig)
    }

    /**
     * Built on first use and kept, so clearApplets, clearUserCache, removeUsedApplet and
     * getUsedApplets all act on the same store instance.
     */
    private val usedAppletStore by lazy {
        getStoreManager().getUsedAppletStore()
    }

    /**
     * Pending start callbacks, keyed by appId or by codeId depending on the dispatch path. An
     * entry is written before the asynchronous hand-off. It is removed by onAppletSuccess or
     * onAppletLoadFail, and moved to a new key by updateAppletId. A later start with the same key
     * overwrites the earlier entry. The map is a plain, unsynchronized map.
     */
    internal val appletCallbacks = mutableMapOf<String, FinCallback<*>?>() // appId / codeId -> callback

    /**
     * Built on first use by LastUsedFirstComparatorFactory. It is used only to order the result of
     * getUsedApplets.
     */
    private val finAppletComparator: Comparator<FinApplet> by lazy(LastUsedFirstComparatorFactory)

    /**
     * Shared by dispatchToDecrypt and dispatchToQrCode, so both decrypt with the same
     * configuration.
     */
    private val finAppletInfoDecryptor: FinAppletInfoDecryptor by lazy {
        FinAppletInfoDecryptor(finAppConfig)
    }

    /**
     * Public entry point. After the init check it only chooses a dispatch method. All further
     * checks, callback registration and error reporting happen in the chosen method.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null, componentCallback: ComponentCallback? = null
    ) {
        // When the SDK is not initialised, the caller gets error 11012 and nothing else runs: no
        // error page, no event record and no debounce entry.
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            callback?.onError(11012, context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init))
            return
        }

        // A remote request takes the preload path only when both offline paths are non-empty. For
        // example, a library path with a null applet path falls through to dispatchToRemote. A
        // request that matches none of the five tested types returns without touching the
        // callback.
        if (request is RemoteFinAppletRequest) {
            if (request.offlineLibraryPath.isNotNullOrEmpty() && request.offlineAppletPath.isNotNullOrEmpty()) {
                dispatchToRemoteWithPreload(context, request, callback, componentCallback)
            } else {
                dispatchToRemote(context, request, callback, componentCallback)
            }

        } else if (request is LocalInterfaceFinAppletRequest) {
            // The local-interface check comes before the plain local check. The first matching
            // branch wins, so these two checks must stay in this order.
            dispatchToLocalInterface(context, request, callback)
        } else if (request is LocalFinAppletRequest) {
            dispatchToLocal(context, request, callback)
        } else if (request is QrCodeFinAppletRequest) {
            dispatchToQrCode(context, request, callback, componentCallback)
        } else if (request is DecryptFinAppletRequest) {
            dispatchToDecrypt(context, request, callback, componentCallback)
        }
    }

    /**
     * Decrypts an encrypted start request, validates its type, then routes by type. Trial requests
     * go to the trial dispatchers. Review and release requests are keyed by appId. Debug,
     * development and temporary requests are keyed by codeId. Every error is reported with
     * whatever id and type are known at that point, which is blank and -1 before decryption
     * succeeds.
     */
    internal fun dispatchToDecrypt(context: Context, request: DecryptFinAppletRequest, callback: FinCallback<*>?, componentCallback: ComponentCallback?) {
        val from = request.from
        // Component mode is true whenever a componentCallback is passed. In that mode
        // doOnAppletStartFail skips the error screen and only calls back.
        val componentMode = componentCallback != null
        // The store is not known before decryption, so null is passed. With a null store only the
        // Android level check runs, and API server verification is skipped.
        if (!checkBeforeStartApp(
                        context,
                        from,
                        "",
                        null,
                        null,
                        null,
                        request.isSingleTask,
                        request.isSingleProcess,
                        request.enableMultiSameApplet,
                        callback,
                        componentMode
                )
        ) {
            return
        }

        // The result carries a success flag, the decrypted info in second, an optional error code
        // in third and an optional message resource in fourth.
        val decryptResult = request.decryptWith(finAppletInfoDecryptor)
        // When decryption fails without details, the defaults are code 9000 and the unknown-error
        // message.
        if (!decryptResult.isSuccess) {
            val errorCode = decryptResult.third ?: 9000
            val errorMessage = decryptResult.fourth ?: R.string.fin_applet_error_code_unknown
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    "",
                    -1,
                    "",
                    "",
                    errorCode,
                    errorMessage,
                    request.isSingleTask,
                    request.isSingleProcess,
                    request.enableMultiSameApplet,
                    callback,
                    componentMode
            )
            return
        }
        // On the success path the payload is asserted non-null. A success result with no info
        // would throw here.
        val decryptInfo = decryptResult.second!!

        val type = decryptInfo.type
        // A null, empty or whitespace-only type fails with 11006 before any store lookup.
        if (type.isNullOrBlank()) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    "",
                    -1,
                    "",
                    "",
                    11006,
                    R.string.fin_applet_app_type_is_missing,
                    request.isSingleTask,
                    request.isSingleProcess,
                    request.enableMultiSameApplet,
                    callback,
                    componentMode
            )
            return
        }

        // Only these six exact, case-sensitive strings are accepted. For example, "Release" fails
        // with 11007.
        val validateType = "trial" == type ||
                "temporary" == type ||
                "remoteDebug" == type ||
                "review" == type ||
                "release" == type ||
                "development" == type
        if (!validateType) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    "",
                    -1,
                    "",
                    "",
                    11007,
                    R.string.fin_applet_app_type_is_invalid,
                    request.isSingleTask,
                    request.isSingleProcess,
                    request.enableMultiSameApplet,
                    callback,
                    componentMode
            )
            return
        }
        // An empty apiServer is passed to getFinStore unchanged, so the store may be null. Each
        // branch below reports 11002 in that case.
        val apiServer = decryptInfo.apiServer.nullToEmpty()
        val finStore = finStores.getFinStore(apiServer)
        val appId = decryptInfo.appId.nullToEmpty()

        // The when has no else branch. That is enough, because validateType has already limited
        // type to the six handled values.
        when (type) {
            "trial" -> {
                // Trial starts use codeId as the debounce key. The interval check runs before the
                // blank test, so even a start that then fails registers the key for two seconds.
                val codeId = decryptInfo.codeId.nullToEmpty()
                if (!checkStartAppInterval(context, codeId, null, callback)) {
                    return
                }

                // Trial failures use the trial error path. It shows the error page directly,
                // instead of going through IpcLauncher, and records no event.
                if (codeId.isBlank()) {
                    doOnTrailAppletStartFail(
                            context,
                            appId,
                            11008,
                            R.string.fin_applet_loading_failed_tip_without_message,
                            R.string.fin_applet_code_id_is_invalid,
                            callback
                    )
                    return
                } else {
                    // appId is preferred. The error page falls back to codeId when no appId was
                    // decrypted.
                    val realAppId = if (appId.isBlank()) {
                        codeId
                    } else {
                        appId
                    }
                    if (finStore == null) {
                        doOnTrailAppletStartFail(context, realAppId, 11002,
                                R.string.fin_applet_applet_api_server_mismatched_title,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                callback)
                    } else {
                        // The callback is keyed by codeId. The completion must later arrive under
                        // codeId, or be moved to the real appId with updateAppletId first.
                        appletCallbacks[codeId] = callback
                        // The decrypted flag alone decides which trial launcher continues the
                        // start. Both launchers receive the same store and callbacks.
                        if (decryptInfo.isFromManager) {
                            dispatchToTrialFromManager(context, request, decryptInfo, finStore, callback, componentCallback)
                        } else {
                            dispatchToTrial(context, request, decryptInfo, finStore, callback, componentCallback)
                        }
                    }
                }
            }
            "review", "release" -> {
                // Review and release starts are debounced by appId. codeId is passed as null so
                // that checkStartAppInterval falls through to appId.
                if (!checkStartAppInterval(context, null, appId, callback)) {
                    return
                }

                // A blank appId fails with 11000. The store config, if any, is still passed so the
                // error screen can use it.
                if (appId.isBlank()) {
                    doOnAppletStartFail(
                            context,
                            from,
                            finStore?.finStoreConfig,
                            appId,
                            -1,
                            type,
                            apiServer,
                            11000,
                            R.string.fin_applet_app_id_is_invalid,
                            request.isSingleTask,
                            request.isSingleProcess,
                            request.enableMultiSameApplet,
                            callback,
                            componentMode
                    )
                    return
                } else {
                    if (finStore == null) {
                        doOnAppletStartFail(
                                context,
                                from,
                                null,
                                appId,
                                -1,
                                type,
                                apiServer,
                                11002,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                request.isSingleTask,
                                request.isSingleProcess,
                                request.enableMultiSameApplet,
                                callback,
                                componentMode
                        )
                    } else {
                        // The callback is keyed by appId. The same value is passed below as both
                        // the display id and the lookup id.
                        appletCallbacks[appId] = callback
                        finStore.checkAppletAvailable(
                                context,
                                from,
                                appId,
                                appId,
                                decryptInfo.sequence.orElse(-1),
                                decryptInfo.type,
                                R.string.fin_applet_app_id_is_invalid,
                                DecryptedAppIdAppletLauncher(context, request, finStore, callback, componentCallback)
                        )
                    }
                }
            }
            "remoteDebug", "development", "temporary" -> {
                // These three types behave the same: they are keyed and debounced by codeId, and
                // fail with 11008 when it is blank.
                val codeId = decryptInfo.codeId.nullToEmpty()
                if (!checkStartAppInterval(context, codeId, null, callback)) {
                    return
                }

                if (codeId.isBlank()) {
                    doOnAppletStartFail(
                            context,
                            from,
                            finStore?.finStoreConfig,
                            appId,
                            -1,
                            type,
                            apiServer,
                            11008,
                            R.string.fin_applet_code_id_is_invalid,
                            request.isSingleTask,
                            request.isSingleProcess,
                            request.enableMultiSameApplet,
                            callback,
                            componentMode
                    )
                    return
                } else {
                    if (finStore == null) {
                        doOnAppletStartFail(
                                context,
                                from,
                                null,
                                appId,
                                -1,
                                type,
                                apiServer,
                                11002,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                request.isSingleTask,
                                request.isSingleProcess,
                                request.enableMultiSameApplet,
                                callback,
                                componentMode
                        )
                    } else {
                        // The callback is keyed by codeId, while the display id passed below falls
                        // back from appId to codeId.
                        appletCallbacks[codeId] = callback
                        finStore.checkAppletAvailable(
                                context,
                                from,
                                if (appId.isBlank()) codeId else appId,
                                codeId,
                                decryptInfo.sequence.orElse(-1),
                                type,
                                R.string.fin_applet_code_id_is_invalid,
                                DecryptedCodeIdAppletLauncher(context, request, finStore, callback, componentCallback)
                        )
                    }
                }
            }
        }
    }

    /**
     * Continues a trial start whose decrypted info is marked as coming from the manager. The
     * display id prefers appId over codeId. The type assertion below holds because
     * dispatchToDecrypt rejected a blank type before calling here.
     */
    private fun dispatchToTrialFromManager(context: Context, request: DecryptFinAppletRequest, decryptInfo: StartAppletDecryptInfo, finStore: FinStore, callback: FinCallback<*>? = null, componentCallback: ComponentCallback? = null) {
        val codeId = decryptInfo.codeId.nullToEmpty()
        val appId = decryptInfo.appId.nullToEmpty()
        val realAppId = if (appId.isBlank()) {
            codeId
        } else {
            appId
        }
        finStore.checkAppletAvailable(
                context,
                request.from,
                realAppId,
                codeId,
                decryptInfo.sequence.orElse(-1),
                decryptInfo.type!!,
                R.string.fin_applet_code_id_is_invalid,
                ManagerTrialAppletLauncher(context, request, finStore, callback, componentCallback)
        )
    }

    /**
     * Continues a trial start not marked as coming from the manager. The store config is attached
     * to the request's FinAppInfo before TrialAppletLauncher receives it.
     */
    private fun dispatchToTrial(context: Context, request: DecryptFinAppletRequest, decryptInfo: StartAppletDecryptInfo, finStore: FinStore, callback: FinCallback<*>? = null, componentCallback: ComponentCallback? = null) {
        val info = request.toFinAppInfo()
        info.finStoreConfig = finStore.finStoreConfig

        val from = info.from
        val codeId = decryptInfo.codeId.nullToEmpty()
        val appId = decryptInfo.appId.nullToEmpty()
        val id = if (appId.isBlank()) {
            codeId
        } else {
            appId
        }
        // A mutable holder seeded with the resolved id and handed to TrialAppletLauncher together
        // with the codeId and the decrypted info.
        val appIdRef = AtomicReference<String?>(id)

        finStore.checkAppletAvailable(
                context,
                from,
                id,
                codeId,
                decryptInfo.sequence.orElse(-1),
                decryptInfo.type!!,
                R.string.fin_applet_code_id_is_invalid,
                TrialAppletLauncher(this, componentCallback, context, info, request, callback, appIdRef, finStore, from, codeId, decryptInfo)
        )
    }

    /**
     * Starts an applet by appId from a remote store. The order is: resolve the store, check the
     * Android level and verify the API server, debounce by appId, register the callback, then ask
     * the store whether the applet is available. RemoteAppletLauncher continues once the store
     * answers.
     */
    internal fun dispatchToRemote(context: Context, request: RemoteFinAppletRequest, callback: FinCallback<*>? = null, componentCallback: ComponentCallback? = null) {
        val componentMode = componentCallback != null
        val appId = request.appId
        // A missing sequence becomes -1. The same value goes to the checks, the availability
        // request and the error report.
        val sequence = request.sequence.orElse(-1)
        val apiServer = request.apiServer
        val info = request.toFinAppInfo()
        val from = info.from
        val appType = info.appType
        val finStore = getFinStore(request)
        if (finStore != null) {
            if (!checkBeforeStartApp(
                            context,
                            from,
                            appId,
                            sequence,
                            appType,
                            finStore,
                            request.isSingleTask,
                            request.isSingleProcess,
                            request.enableMultiSameApplet,
                            callback,
                            componentMode
                    )) {
                return
            }
            // The debounce runs only after the checks pass. A start rejected by
            // checkBeforeStartApp therefore does not block a retry for two seconds.
            if (!checkStartAppInterval(context, null, appId, callback)) {
                return
            }

            // The callback is registered before the asynchronous availability check, so
            // onAppletSuccess or onAppletLoadFail can find it under appId.
            appletCallbacks[appId] = callback
            finStore.checkAppletAvailable(
                    context,
                    from,
                    appId,
                    appId,
                    sequence,
                    appType,
                    R.string.fin_applet_app_id_is_invalid,
                    RemoteAppletLauncher(context, info, finStore, request, callback, componentCallback)
            )

        } else {
            // No store matches the request's API server, so the start fails with 11002 and the raw
            // apiServer string is reported.
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    sequence.orElse(-1),
                    appType,
                    apiServer,
                    11002,
                    R.string.fin_applet_applet_api_server_mismatched_message,
                    request.isSingleTask,
                    request.isSingleProcess,
                    request.enableMultiSameApplet,
                    callback,
                    componentMode
            )
        }
    }

    /**
     * An empty apiServer selects the default store. Any other value must match a configured store,
     * or the result is null.
     */
    private fun getFinStore(request: RemoteFinAppletRequest): FinStore? {
        return if (request.apiServer.isNotEmpty()) {
            finStores.getFinStore(request.apiServer)
        } else {
            finStores.getDefaultFinStore()
        }
    }

    /**
     * Preloads the offline framework from offlineLibraryPath, then hands off to
     * OfflineFrameworkPreloadCallback with the offline applet path. startApplet calls this only
     * when both offline paths are non-empty, which makes the non-null assertion on the library
     * path hold.
     */
    private fun dispatchToRemoteWithPreload(context: Context, request: RemoteFinAppletRequest, callback: FinCallback<*>?, componentCallback: ComponentCallback?) {
        val appId = request.appId
        val sequence = request.sequence
        // appType here is used only for error reporting. A sequence of -1 gives "release", and a
        // sequence of 5 gives "review".
        val appType = if (sequence.isLessThan(0)) {
            "release"
        } else {
            "review"
        }
        // An empty apiServer falls back to the first configured store's server, or to an empty
        // string if none is configured. getFinStore still picks the default store in that case.
        val apiServer = request.apiServer.ifEmpty { finAppConfig.finStoreConfigs.firstOrNull()?.apiServer.orEmpty() }
        val finStore = getFinStore(request)
        if (finStore != null) {
            finStore.preloadFramework(
                    context,
                    apiServer,
                    request.offlineLibraryPath!!,
                    OfflineFrameworkPreloadCallback(
                            this,
                            finStore,
                            context,
                            appId,
                            request.offlineAppletPath,
                            request,
                            callback,
                            componentCallback
                    )
            )
        } else {
            doOnAppletStartFail(
                    context,
                    request.from,
                    null,
                    appId,
                    sequence.orElse(-1),
                    appType,
                    apiServer,
                    11002,
                    R.string.fin_applet_applet_api_server_mismatched_message,
                    request.isSingleTask,
                    request.isSingleProcess,
                    request.enableMultiSameApplet,
                    callback,
                    componentCallback != null
            )
        }
    }

    /**
     * Shared pre-start guard. Returns false after reporting. Config comes from the store when
     * given, otherwise from the global client config, and if both are null it throws. Only the
     * Android level check runs when finStore is null.
     */
    private fun checkBeforeStartApp(context: Context, from: Int, appId: String?, sequence: Int?, appType: String?, finStore: FinStore?, isSingleTask: Boolean, isSingleProcess: Boolean, enableMultiSameApplet: Boolean, callback: FinCallback<*>?, componentMode: Boolean): Boolean {
        val config = finStore?.finAppConfig ?: FinAppClient.finAppConfig ?: throw NullPointerException()
        val minSdkVersion = config.minAndroidSdkVersion
        // A device below the configured level gets a toast and error 10006. No error screen is
        // opened and no event is recorded. For example, a minimum of 21 on API 19 fails.
        if (Build.VERSION.SDK_INT < minSdkVersion) {
            context.toastOnUiThread(context.getLocalResString(R.string.fin_applet_min_sdk_version_error).replaceAppletText())
            callback?.onError(10006, context.getLocalResString(R.string.fin_applet_min_sdk_version_error).replaceAppletText())
            return false
        }

        if (finStore != null) {
            // Verification takes the store's config but this manager's verify handler and finkey.
            // A failure is reported as 11002 with the store's own apiServer.
            if (!InitConfigVerifier.verifyApiServer(context, finStore.finStoreConfig, finAppConfig.initConfigVerifyHandler, finAppConfig.finkey)) {
                doOnAppletStartFail(
                        context,
                        from,
                        finStore.finStoreConfig,
                        appId.nullToEmpty(),
                        sequence.orElse(-1),
                        appType.nullToEmpty(),
                        finStore.finStoreConfig.apiServer,
                        11002,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        isSingleTask,
                        isSingleProcess,
                        enableMultiSameApplet,
                        callback,
                        componentMode
                )
                return false
            }

        }

        return true
    }

    /**
     * Debounces starts per key. codeId wins over appId, and both null throws. Example: the first
     * call for "a1" adds the key, schedules its removal 2000 ms later and returns true. A second
     * call within that window returns true only if IpcRegistry has a record for the id, otherwise
     * it fails with 11009. A repeat call does not restart the timer.
     */
    private fun checkStartAppInterval(context: Context, codeId: String?, appId: String?, callback: FinCallback<*>?): Boolean {
        val key = codeId ?: appId ?: throw NullPointerException()
        if (!loadingApplets.contains(key)) {
            loadingApplets.add(key)
            // Removal runs on the main handler whether or not the start succeeded, so the key is
            // always freed two seconds after the first call.
            MainHandler.getHandler().postDelayed({
                loadingApplets.remove(key)
                FLog.d(TAG, "loadingApplets : ${loadingApplets.toString()}")
            }, 2000)
            return true
        } else {
            var ipcCall: IpcCall? = null
            if (codeId != null) {
                ipcCall = IpcRegistry.instance.findByCodeId(codeId)
            } else if (appId != null) {
                ipcCall = IpcRegistry.instance.findByAppId(appId)
            }
            if (ipcCall != null) {
                // The applet already has an IPC record, so this start is let through
                return true
            }

            callback?.onError(11009, context.getLocalResString(R.string.fin_applet_error_code_applet_starting).replaceAppletText())
            return false
        }
    }

    /**
     * Starts a local-interface applet through IpcLauncher directly, without a store availability
     * check. Error reports always pass component mode false. The launch itself uses the request's
     * enableMultiComponent flag.
     */
    private fun dispatchToLocalInterface(context: Context, request: LocalInterfaceFinAppletRequest, callback: FinCallback<*>? = null) {

        val appId = request.getAppId()
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val enableMultiSameApplet = request.enableMultiSameApplet
        val apiServer = request.getApiServer()
        val info = request.toFinAppInfo()
        val from = info.from
        val appType = info.appType

        // The same rule as getFinStore: an empty server selects the default store.
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.getFinStore(apiServer)
        } else {
            finStores.getDefaultFinStore()
        }

        if (finStore == null) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    -1,
                    appType,
                    apiServer,
                    11002,
                    R.string.fin_applet_applet_api_server_mismatched_message,
                    isSingleTask,
                    isSingleProcess,
                    enableMultiSameApplet,
                    callback,
                    false
            )
            return
        }

        // The offline app key is verified before the general checks. A failure reports 11001 with
        // an empty API URL.
        if (!InitConfigVerifier.verifyOfflineAppKey(context, finStore.finStoreConfig, finAppConfig.initConfigVerifyHandler, finAppConfig.finkey)) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    -1,
                    appType,
                    "",
                    11001,
                    R.string.fin_applet_error_code_offline_app_key_invalid,
                    isSingleTask,
                    isSingleProcess,
                    enableMultiSameApplet,
                    callback,
                    false
            )
            return
        }

        // The store is passed here, so API server verification runs in addition to the offline key
        // check above.
        if (!checkBeforeStartApp(context, from, appId, null, appType, finStore, isSingleTask, isSingleProcess, enableMultiSameApplet, callback, false)) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }

        // The callback is registered and the resolved store config is attached before launch, so
        // the launched applet carries the store that passed verification.
        appletCallbacks[appId] = callback
        info.finStoreConfig = finStore.finStoreConfig
        IpcLauncher.instance.launch(
                context = context,
                appInfo = info,
                isSingleTask = request.isSingleTask,
                isSingleProcess = request.isSingleProcess,
                enableMultiSameApplet = request.enableMultiSameApplet,
                callback = callback,
                componentMode = request.enableMultiComponent
        )
    }

    /**
     * Starts an applet from a local package. It registers API whitelists, verifies the offline app
     * key and the shared checks, and replaces the store config with a local one. It removes a
     * stale unzipped copy, then loads the framework if needed and runs the applet unzip or
     * framework push launcher. Errors after the launchers are built go through errorCallback.
     */
    private fun dispatchToLocal(context: Context, request: LocalFinAppletRequest, callback: FinCallback<*>?) {
        val info = request.toFinAppInfo()
        val from = info.from
        val appId = info.appId
        val sequence = info.sequence
        // A missing or empty type defaults to "release", which is also what the error reports and
        // event records see.
        if (info.appType.isNullOrEmpty()) {
            info.appType = "release"
        }
        val appType = info.appType
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val appApiWhiteList = request.appApiWhiteList
        val appletCacheEnable = request.applet?.appletUseCache
        val frameworkUseCache = request.frameworkUseCache
        val appletPath = request.applet?.appletPath
        val frameworkPath = request.frameworkPath
        val appletPassword = request.applet?.appletPassword
        // Both whitelists are set before any check, so they stay registered even if the start
        // fails below.
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        FinAppClient.extensionWebApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)

        // Invoked with an error code and a message resource, and carries everything needed for the
        // report.
        val errorCallback = LocalAppletStartErrorCallback(this, context, from, appId, sequence,
                appType, isSingleTask, isSingleProcess, request, callback)
        // A null or empty apiServer selects the default store, but the store is used only for the
        // offline key verification below.
        val finStore = if (request.apiServer.isNullOrEmpty()) {
            finStores.getDefaultFinStore()
        } else {
            finStores.getFinStore(request.apiServer)
        }
        if (finStore == null) {
            errorCallback(11002, R.string.fin_applet_applet_api_server_mismatched_message)
            return
        }

        if (!InitConfigVerifier.verifyOfflineAppKey(context, finStore.finStoreConfig, finAppConfig.initConfigVerifyHandler, finAppConfig.finkey)) {
            errorCallback(11001, R.string.fin_applet_error_code_offline_app_key_invalid)
            return
        }

        // A null store is passed, so only the Android level check runs. API server verification is
        // not applied on this path.
        if (!checkBeforeStartApp(context, from, appId, sequence, appType, null, isSingleTask, isSingleProcess, request.enableMultiSameApplet, callback, false)) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }

        // The verified store's config is replaced by a local config built from the SDK credentials
        // with "localApplets" as its server and name, and "MD5" as its last argument.
        info.finStoreConfig = FinStoreConfig(
                finAppConfig.sdkKey,
                finAppConfig.sdkSecret,
                "localApplets",
                "localApplets",
                finAppConfig.apiPrefix,
                finAppConfig.sdkFingerprint,
                "MD5"
        )

        // The final step, invoked as a function to push the framework and start the applet.
        val pushFrameworkAndStartApp = LocalAppletLauncher(this, callback, appId, context, info,
                appApiWhiteList, isSingleTask, isSingleProcess, request)

        // Takes pushFrameworkAndStartApp as its continuation and errorCallback for failures.
        val pushAppletAndStartApp = LocalAppletUnzipLauncher(this, appletPath, errorCallback, frameworkPath, info,
                context, appId, appletPassword, appletCacheEnable, pushFrameworkAndStartApp)

        // Only while no IPC record exists for the appId: if an unzipped copy exists with a
        // different appVersion, its directory is deleted. For example, a stored 1.0.0 copy with a
        // request for 1.1.0 is removed.
        if (IpcRegistry.instance.findByAppId(info.appId) == null) {
            val unzippedInfo = AppUtils.getUnzippedInfo(context, info.finStoreConfig.storeName, info.frameworkVersion, info.appId)
            if (unzippedInfo != null) {
                val miniAppDir = AppUtils.getFrameworkAppletDir(context, info.finStoreConfig.storeName, info.frameworkVersion, info.appId)
                if (miniAppDir.exists() && !TextUtils.equals(info.appVersion, unzippedInfo.appVersion)) {
                    FileUtils.deleteFileOrDirectory(miniAppDir.path)
                }
            }
        }

        // With caching allowed and a local framework already present at version "0.0.0", loading
        // is skipped. A null appletPath goes straight to the push, otherwise the applet is
        // unzipped first.
        if (frameworkUseCache && AppUtils.isFrameworkExists(
                        context,
                        FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5,
                        "0.0.0"
                )
        ) {
            if (appletPath == null) {
                pushFrameworkAndStartApp()
            } else {
                pushAppletAndStartApp()
            }
        } else {
            // Otherwise the framework is loaded from frameworkPath, and the callback makes the
            // same appletPath choice afterwards.
            LocalFrameworkLoader.load(context, frameworkPath,
                    LocalFrameworkLoadCallback(appletPath, pushFrameworkAndStartApp, pushAppletAndStartApp, errorCallback))
        }
    }

    /**
     * Decrypts the QR code against the store configs of the global client config, which may be
     * null. QrCodeDecryptCallback continues the start with the original request and callbacks.
     */
    private fun dispatchToQrCode(context: Context, request: QrCodeFinAppletRequest, callback: FinCallback<*>?, componentCallback: ComponentCallback? = null) {
        val qrCode = request.qrCode
        val finStoreConfigs = FinAppClient.finAppConfig?.finStoreConfigs
        finAppletInfoDecryptor.decryptQrCode(context, qrCode, finStoreConfigs,
                QrCodeDecryptCallback(this, context, qrCode, request, callback, componentCallback))
    }

    /**
     * Answers a license query over IPC with CheckLicenseResult serialised to JSON. If apiServer
     * matches no store, the callback is never invoked.
     */
    internal fun checkLicenseConfig(apiServer: String, callback: IpcApiCallback) {
        val finStore = finStores.getFinStore(apiServer)
        if (finStore != null) {
            val licenseConfigManager = finStore.licenseConfigManager
            licenseConfigManager.checkLicense(object : LicenseConfigManager.OnCheckFinishedListener {
                override fun onFinished(localLicenseExists: Boolean, isRemote: Boolean) {
                    val result = CheckLicenseResult()
                    // A remote check with no local license answers with only
                    // isLicenseRequestSuccess set to false, and returns before the other fields
                    // are filled.
                    if (isRemote && !localLicenseExists) {
                        result.isLicenseRequestSuccess = false
                        callback.onSuccess(gSon.toJson(result))
                        return
                    }
                    result.isApiUrlValid = licenseConfigManager.isApiUrlValid()
                    // The device flags are set to false only while the license is valid. Otherwise
                    // they keep their CheckLicenseResult defaults.
                    if (licenseConfigManager.isLicenseValid() && !licenseConfigManager.isAndroidDeviceEnable()) {
                        result.isAndroidDeviceEnable = false
                    }
                    if (licenseConfigManager.isLicenseValid() && !licenseConfigManager.isDeviceAllowed()) {
                        result.isDeviceAllowed = false
                    }
                    // The store-count check covers all stores, not just the one matched by
                    // apiServer.
                    result.isAppStoreNumValid = finStores.isAppStoreNumValid()
                    callback.onSuccess(gSon.toJson(result))
                }
            })
        }
    }

    /**
     * Runs a license check for each configured store, with no listener.
     */
    fun checkLicenseConfigWhenInit() {
        for (finStore in finStores.getFinStoreList()) {
            finStore.licenseConfigManager.checkLicense()
        }
    }

    /**
     * Creates a new reporter for each store and runs its check-and-report step.
     */
    fun checkPrivateApmReportWhenInit() {
        for (finStore in finStores.getFinStoreList()) {
            PrivateApmReporter(application, finAppConfig, finStore).checkAndReport()
        }
    }

    /**
     * Wipes all applet data: cookies, per-applet SharedPreferences, the applet root directory, the
     * applet, privacy, used-applet and extra-info stores, and the temp directory.
     */
    fun clearApplets() {
        val targetCookieJar = AppletCookiePersistor(application)
        targetCookieJar.clear()

        // The ids are read before clearAll below. After that the store is empty and the
        // SharedPreferences files could no longer be matched.
        val appIds = getAppletStore().getAll()?.mapNotNull { applet -> applet.id }
        deleteAppletSharedPrefs(appIds?.distinct())
        FileUtils.deleteFileOrDirectory(AppUtils.getAppletRootDirPath(application))
        getAppletStore().clearAll()
        getPrivacySettingStore().clearAll()
        usedAppletStore.clear()
        getAppletExtInfoStore().clearAll()
        val tmpDirPath: String = AppUtils.getTempDirPath(application)
        FileUtils.deleteFileOrDirectory(tmpDirPath)
    }

    /**
     * Clears per-user preferences for every stored applet and drops the user's used-applet
     * records. An empty userId falls back to the configured user, or to an empty string.
     * completion runs synchronously on the calling thread after the calls have been issued.
     */
    fun clearUserCache(userId: String?, completion: () -> Unit) {
        val uid = if (userId.isNullOrEmpty()) {
            AppearanceConfig.getFinAppConfig()?.userId.nullToEmpty()
        } else {
            userId
        }
        val appletIds = getAppletStore().getAll()
                ?.mapNotNull { applet ->
                    applet.id
                }
        // For each distinct applet id, maps its local preference name to its scope preference
        // name. Both files are then cleared below.
        val appletPreferenceNameMap = appletIds?.distinct()
                ?.associate {
                    val localPrefName = AppletScopeManager.getLocalPreferenceName(it, uid)
                    val scopePrefName = AppletScopeManager.getScopePreferenceName(localPrefName)
                    localPrefName to scopePrefName
                }
        appletPreferenceNameMap?.forEach {
            clearPreference(it.key)
            clearPreference(it.value)
        }

        // Only used-applet entries matching this uid are deleted. Applet files and cache records
        // are kept.
        usedAppletStore.delete(UsedAppletUserMatcher(uid))

        completion()
    }

    /**
     * Empties the named preferences. apply() writes in the background, so the file may still exist
     * afterwards.
     */
    private fun clearPreference(prefName: String) {
        application.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
    }

    /**
     * Deletes SharedPreferences files whose names start with any given id. Null or empty input
     * does nothing. The directory is dataDir on API 24 and above, and otherwise the parent of
     * cacheDir. Matching is by prefix, so id "ab" also matches "abc.xml".
     */
    private fun deleteAppletSharedPrefs(appIds: List<String>?) {
        if (appIds.isNullOrEmpty()) return
        val isUpperNOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        val sharedPrefsDir = if (isUpperNOrHigher) {
            application.dataDir
        } else {
            application.cacheDir.parentFile
        }.let { File(it, "shared_prefs") }

        sharedPrefsDir.listFiles()
                ?.filter { file ->
                    appIds.any { file.name.startsWith(it) }
                }?.forEach {
                    // The name without ".xml", compared case-insensitively, is the preference
                    // name. The preferences are cleared first, then the file is removed: through
                    // deleteSharedPreferences on API 24 and above, and by deleting the file
                    // directly below that.
                    it.name.replace(".xml", "", ignoreCase = true).let { fileName ->
                        application.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS)
                                .edit()
                                .clear()
                                .apply()
                        if (isUpperNOrHigher) {
                            application.deleteSharedPreferences(fileName)
                        } else {
                            it.delete()
                        }
                    }
                }
    }

    /**
     * Removes every trace of one applet. For each stored record with this id it deletes the applet
     * directory, the archive directory and the framework applet directory, and clears two cache
     * tables. It then removes cookies, preferences and all store entries for the id, whether or
     * not any record matched.
     */
    fun removeUsedApplet(appId: String) {
        getAppletStore().getAll()?.filter {
            it.id == appId
        }?.forEach {
            val finStoreName = it.finStoreName.nullToEmpty()
            val finApplet = AppUtils.getAppletDirWithoutFramework(application, finStoreName, appId)
            FileUtils.deleteFileOrDirectory(finApplet.absolutePath)
            val userDataPath = AppUtils.getAppArchiveDir(application, finStoreName, appId)
            FileUtils.deleteFileOrDirectory(userDataPath.absolutePath)
            val frameworkPath = AppUtils.getFrameworkAppletDir(application, finStoreName,
                    it.frameworkVersion.nullToEmpty(), appId)
            FileUtils.deleteFileOrDirectory(frameworkPath.absolutePath)

            // Clears the two cache tables by their names, scoped to the record's apiUrl and this
            // appId.
            DomainCrtDatabase.clearCache(application, "backgroundfetch", it.apiUrl, appId)
            DomainCrtDatabase.clearCache(application, "requestcache", it.apiUrl, appId)
        }

        val targetCookieJar = AppletCookiePersistor(application)
        targetCookieJar.clearByAppId(appId)
        deleteAppletSharedPrefs(listOf(appId))
        getAppletStore().remove(appId)
        getPrivacySettingStore().remove(appId)
        usedAppletStore.delete(UsedAppletIdMatcher(appId))
        getAppletExtInfoStore().remove(appId)
    }

    fun generateFinFilePath(filePath: String, pathType: FinFilePathType): String? {
        var newFilePath: String? = null
        if (!TextUtils.isEmpty(filePath)) {
            val fileName = MD5Utils.getMD5String(filePath)
            val fileExt = filePath.fileExtension()
            when (pathType) {
                FinFilePathType.USR -> newFilePath = "finfile://usr/$filePath"
                FinFilePathType.TMP -> {
                    newFilePath = "finfile://tmp_$fileName"
                    if (fileExt.isNotEmpty()) {
                        newFilePath = "$newFilePath.$fileExt"
                    }
                }
                FinFilePathType.STORE -> {
                    newFilePath = "finfile://store_$fileName"
                    if (fileExt.isNotNullOrEmpty()) {
                        newFilePath = "$newFilePath.$fileExt"
                    }
                }
                else -> newFilePath = filePath
            }
        }
        return newFilePath
    }

    /**
     * Queries applets bound to a store, sending the store config as JSON with the request filters
     * and paging. An unknown apiServer fails with 11002 before any request is made.
     */
    fun getBindApplets(fetchBindAppletRequest: FetchBindAppletRequest, callback: FinCallback<FetchBindAppletResponse>) {
        val finStore: FinStore? = finStores.getFinStore(fetchBindAppletRequest.apiServer)
        if (finStore == null) {
            callback.onError(11002,
                    application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }

        val data = RequestServices.getApi().getBindApplets(
                gSon.toJson(finStore.finStoreConfig),
                fetchBindAppletRequest.appClass,
                fetchBindAppletRequest.appStatus.ordinal,
                fetchBindAppletRequest.containForbidden,
                fetchBindAppletRequest.pageNo,
                fetchBindAppletRequest.pageSize)
        data.enqueue(object : ApiCallback<ApiResponse<FetchBindAppletResponse>> {
            override fun onResponse(call: ApiCall<ApiResponse<FetchBindAppletResponse>>, response: HttpResponse<ApiResponse<FetchBindAppletResponse>>) {
                // On success, each returned item is stamped with the request's apiServer. A
                // missing body or data reaches the callback as null.
                if (response.isSuccessful()) {
                    val fetchBindAppletResponse = response.body()?.data
                    fetchBindAppletResponse?.items?.forEach {
                        it.apiServer = fetchBindAppletRequest.apiServer
                    }
                    callback.onSuccess(fetchBindAppletResponse)
                } else {
                    // A non-2xx response is converted to a localized code and message. Transport
                    // failures use code 12000 instead.
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(call: ApiCall<ApiResponse<FetchBindAppletResponse>>, t: Throwable) {
                callback.onError(12000, application.getLocalResString(R.string.fin_applet_error_code_net_work_error))
            }
        })
    }

    /**
     * Sends the search text with the store config as JSON. The same error mapping as
     * getBindApplets applies: 11002 for an unknown store, converted API errors, and 12000 on
     * network failure.
     */
    fun searchApplets(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        val finStore = finStores.getFinStore(searchAppletRequest.apiServer)
        if (finStore == null) {
            callback.onError(11002,
                    application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }

        val data = RequestServices.getApi().searchApplets(gSon.toJson(finStore.finStoreConfig), searchAppletRequest.text)
        data.enqueue(object : ApiCallback<ApiResponse<SearchAppletResponse>> {
            override fun onResponse(call: ApiCall<ApiResponse<SearchAppletResponse>>, response: HttpResponse<ApiResponse<SearchAppletResponse>>) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body()!!.data)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(call: ApiCall<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                callback.onError(12000, application.getLocalResString(R.string.fin_applet_error_code_net_work_error))
            }
        })
    }


    /**
     * Asks the server for applet info encoded in a WeChat QR code. A successful response passes
     * its data through, which may be null.
     */
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>) {
        val finStore: FinStore? = finStores.getFinStore(apiServer)
        if (finStore == null) {
            callback.onError(11002,
                    application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }

        val data = RequestServices.getApi().getAppIdByWXQrCode(gSon.toJson(finStore.finStoreConfig), qrCode)
        data.enqueue(object : ApiCallback<ApiResponse<ParsedAppletInfo>> {
            override fun onFailure(call: ApiCall<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                callback.onError(12000, application.getLocalResString(R.string.fin_applet_error_code_net_work_error))
            }

            override fun onResponse(call: ApiCall<ApiResponse<ParsedAppletInfo>>, response: HttpResponse<ApiResponse<ParsedAppletInfo>>) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body()?.data)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }
        })
    }

    /**
     * Fetches the favorite list for the configured user. It fails with 9002 when no userId is set.
     * Pages are requested with the store config as JSON.
     */
    fun getFavoriteApplets(favoriteAppletListRequest: FavoriteAppletListRequest, callback: FinCallback<FavoriteAppletListResp>) {
        val finStore = finStores.getFinStore(favoriteAppletListRequest.apiServer)
        if (finStore == null) {
            callback.onError(11002,
                    application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }

        val userId = finAppConfig.userId.orEmpty()
        if (userId.isEmpty()) {
            callback.onError(9002, application.getLocalResString(R.string.fin_applet_error_code_invalid_param, "userId"))
            return
        }

        var decryptTicket: String = ""
        val uid: String
        val storeConfig = finStore.finStoreConfig
        // When the store requires an encrypted user id, the id is sent only as an SM-encoded
        // ticket with an empty uid. Otherwise the plain uid is sent with an empty ticket.
        if (storeConfig.encryptUserId) {
            decryptTicket = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId)
            uid = ""
        } else {
            uid = userId
        }
        val data = RequestServices.getApi().getFavoriteList(gSon.toJson(storeConfig),
                uid, decryptTicket, favoriteAppletListRequest.pageNo, favoriteAppletListRequest.pageSize)
        // The callback receives the same uid, ticket and request, so FavoriteAppletsCallback can
        // reuse them.
        data.enqueue(FavoriteAppletsCallback(this, callback, storeConfig, uid, decryptTicket, favoriteAppletListRequest))
    }

    /**
     * Reads one cached applet record of the given type, passing true as the third argument to
     * fetchWithType.
     */
    fun getApplet(appId: String, appType: FinAppletType): FinApplet? {
        return getAppletStore().fetchWithType(appId, appType, true)
    }

    /**
     * Converts the cached record to FinAppInfo and attaches the configured store whose apiServer
     * equals the record's apiUrl. If none matches, finStoreConfig is set to null.
     */
    fun getAppInfo(appId: String, appType: FinAppletType, forceReload: Boolean): FinAppInfo? {
        return getAppletStore().fetchWithType(appId, appType, forceReload)?.let {
            return@let it.toFinAppInfo().apply {
                finStoreConfig = finAppConfig.finStoreConfigs.find { storeConfig ->
                    return@find storeConfig.apiServer == it.apiUrl
                }
            }
        }
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? {
        return getFinFileAbsolutePath(context, appId, finFilePath, FinAppletType.RELEASE)
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String, finAppletType: FinAppletType): String? {
        FLog.d(TAG, "getFinFileAbsolutePath finFilePath:$finFilePath")
        val applet = getAppletStore().getWithType(appId, finAppletType)
        val ipcCall = IpcRegistry.instance.findByAppId(appId)
        if (applet == null && ipcCall == null) {
            return null
        }
        if (!finFilePath.startsWith("finfile://usr/") && !finFilePath.startsWith("finfile://tmp_") && !finFilePath.startsWith("finfile://store_")) {
            FLog.d(TAG, "getFinFileAbsolutePath finFilePath invalid")
            return null
        }
        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring("finfile://usr/".length)
        } else {
            finFilePath.substring("finfile://".length)
        }
        FLog.d(TAG, "getFinFileAbsolutePath subName:$subName")
        if (TextUtils.isEmpty(subName)) {
            return null
        }
        val finStoreName = applet?.finStoreName ?: ipcCall?.getFinStoreName()
        val versionName = applet?.frameworkVersion ?: ipcCall?.getFrameworkVersion()
        // The prefix selects the directory provider. Any path that reached this point and is
        // neither usr nor tmp uses the store provider.
        val provider  = when {
            finFilePath.startsWith("finfile://usr/") -> {
                AppletUsrDirProvider(
                        context,
                        finStoreName.nullToEmpty(),
                        versionName.nullToEmpty(),
                        appId
                )
            }
            finFilePath.startsWith("finfile://tmp_") -> {
                AppletTempDirProvider(
                        context,
                        finStoreName.nullToEmpty(),
                        versionName.nullToEmpty(),
                        appId
                )
            }
            else -> {
                AppletStoreDirProvider(
                        context,
                        finStoreName.nullToEmpty(),
                        versionName.nullToEmpty(),
                        appId
                )
            }
        }
        val filePath = provider.getFileCompat(subName)
        // The file is not checked for existence. Null is returned only when the absolute path is
        // empty.
        return if (TextUtils.isEmpty(filePath.absolutePath)) {
            FLog.d(TAG, "getFinFileAbsolutePath filePath is empty")
            null
        } else {
            filePath.absolutePath
        }
    }



    /**
     * Like getFinFileAbsolutePath, but for a file that may not exist yet, and always for the
     * RELEASE record. It returns the provider's parent directory plus the last name segment of the
     * original path. For usr paths the directory is created if missing; tmp and store directories
     * are not created.
     */
    fun getFinFileAbsolutePathCanNoExist(context: Context, appId: String, finFilePath: String): String? {
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath:$finFilePath")
        val applet = getAppletStore().getWithType(appId, FinAppletType.RELEASE)
        val ipcCall = IpcRegistry.instance.findByAppId(appId)
        if (applet == null && ipcCall == null) {
            return null
        }
        if (!finFilePath.startsWith("finfile://usr/") && !finFilePath.startsWith("finfile://tmp_") && !finFilePath.startsWith("finfile://store_")) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath invalid")
            return null
        }
        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring("finfile://usr/".length)
        } else {
            finFilePath.substring("finfile://".length)
        }
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist subName:$subName")
        if (TextUtils.isEmpty(subName)) {
            return null
        }
        // The file name is taken from the full finfile path, not from subName, and an empty name
        // returns null.
        val fileName = finFilePath.fileName()
        if (fileName.isNullOrEmpty()) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist fileName is empty")
            return null
        }
        val finStoreName = applet?.finStoreName ?: ipcCall?.getFinStoreName()
        val versionName = applet?.frameworkVersion ?: ipcCall?.getFrameworkVersion()
        val storeName = finStoreName.nullToEmpty()
        val verName = versionName.nullToEmpty()
        var dirPath : String? = null
        when {
            finFilePath.startsWith("finfile://usr/") -> {
                // The parent of the resolved file is asserted non-null, and a separator is
                // appended so the file name can be joined directly.
                dirPath = AppletUsrDirProvider(context, storeName, verName, appId).getFileCompat(subName).parent!! + File.separator
                val dir = File(dirPath)
                if (!dir.exists()){
                    if (dir.mkdirs()){
                        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir success")
                    }else{
                        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir fail")
                    }
                }
            }
            finFilePath.startsWith("finfile://tmp_") -> {
                dirPath = AppletTempDirProvider(context, storeName, verName, appId).getFileCompat(subName).parent!! + File.separator
            }
            finFilePath.startsWith("finfile://store_") -> {
                dirPath = AppletStoreDirProvider(context, storeName, verName, appId).getFileCompat(subName).parent!! + File.separator
            }
        }
        if (TextUtils.isEmpty(dirPath)) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist resDir is empty")
            return null
        }
        val newFilePath = dirPath + fileName
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist return $newFilePath")
        return newFilePath
    }
    /**
     * Uses the RELEASE record.
     */
    fun getAppletTempPath(context: Context, appId: String): String? {
        return getAppletTempPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Returns the writable temp directory with a trailing separator, or null when neither a cached
     * record nor an IPC record exists.
     */
    fun getAppletTempPath(context: Context, appId: String, finAppletType: FinAppletType): String? {
        val applet = getAppletStore().getWithType(appId, finAppletType)
        val ipcCall = IpcRegistry.instance.findByAppId(appId)
        if (applet == null && ipcCall == null) {
            return null
        }
        val finStoreName = applet?.finStoreName ?: ipcCall?.getFinStoreName()
        val versionName = applet?.frameworkVersion ?: ipcCall?.getFrameworkVersion()

        val file = AppletTempDirProvider(
                context,
                finStoreName.nullToEmpty(),
                versionName.nullToEmpty(),
                appId
        ).getDirForWrite()

        return file.absolutePath + File.separator
    }

    /**
     * Uses the RELEASE record.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        return getAppletUserDataPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Returns the writable user-data directory with a trailing separator, with the same null rule
     * as getAppletTempPath.
     */
    fun getAppletUserDataPath(context: Context, appId: String, appletType: FinAppletType): String? {
        val applet = getAppletStore().getWithType(appId, appletType)
        val ipcCall = IpcRegistry.instance.findByAppId(appId)
        if (applet == null && ipcCall == null) {
            return null
        }
        val finStoreName = applet?.finStoreName ?: ipcCall?.getFinStoreName()
        val versionName = applet?.frameworkVersion ?: ipcCall?.getFrameworkVersion()

        val file = AppletUsrDirProvider(
                context,
                finStoreName.nullToEmpty(),
                versionName.nullToEmpty(),
                appId
        ).getDirForWrite()

        return file.absolutePath + File.separator
    }

    /**
     * Returns the framework applet directory for the RELEASE record with a trailing separator,
     * without checking that it exists.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = getAppletStore().getWithType(appId, FinAppletType.RELEASE)
        val ipcCall = IpcRegistry.instance.findByAppId(appId)
        if (applet == null && ipcCall == null) {
            return null
        }
        val finStoreName = applet?.finStoreName ?: ipcCall?.getFinStoreName()
        val versionName = applet?.frameworkVersion ?: ipcCall?.getFrameworkVersion()
        val defaultFinAppLocalResFile = AppUtils.getFrameworkAppletDir(context, finStoreName.nullToEmpty(), versionName.nullToEmpty(), appId)
        return defaultFinAppLocalResFile.absolutePath + File.separator
    }

    /**
     * True only when a RELEASE record exists and its numberUsed is above zero.
     */
    fun isUsedApplet(appId: String): Boolean {
        val usedApplet = getAppletStore().getWithType(appId, FinAppletType.RELEASE)
        val usedAppletNumber = usedApplet?.numberUsed ?: 0
        return usedAppletNumber > 0
    }

    /**
     * The same threshold as isUsedApplet, but the record is read through getApplet, which uses
     * fetchWithType rather than getWithType.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        return getApplet(appId, FinAppletType.RELEASE)?.let {
            if (it.numberUsed > 0) {
                return@let it
            } else {
                return@let null
            }
        }
    }

    /**
     * Keeps used-applet entries for the configured user (empty if unset) with numberUsed above
     * zero, replaces each with its RELEASE record from the applet store, drops entries with no
     * record, and sorts the rest with finAppletComparator.
     */
    fun getUsedApplets(): List<FinApplet> {
        return usedAppletStore.getAll()
                ?.filter { it.userId == finAppConfig.userId.nullToEmpty() }
                ?.filter { it.numberUsed > 0 }
                ?.mapNotNull { applet ->
                    getAppletStore().getWithType(applet.id, FinAppletType.RELEASE)
                }
                ?.sortedWith(finAppletComparator)
                ?: emptyList()
    }

    private fun getAppletExtInfoStore() = getStoreManager().getAppletExtInfoStore()

    internal fun getAppletStore(): AppletCache {
        return getStoreManager().appletCache
    }

    private fun getPrivacySettingStore() = getStoreManager().getPrivacySettingStore()

    /**
     * Every store accessor goes through this instance, obtained with false as its second argument.
     */
    private fun getStoreManager() = DomainCrtDatabase.getInstance(application, false)

    /**
     * Trial failure path. It calls back and then opens the error page with a title and message,
     * using getString rather than getLocalResString. Unlike doOnAppletStartFail, it does not use
     * IpcLauncher and records no event.
     */
    private fun doOnTrailAppletStartFail(context: Context, appId: String, errorCode: Int, titleRes: Int, messageRes: Int, callback: FinCallback<*>?) {
        val errorTitle = context.getString(titleRes).replaceAppletText(finAppConfig.appletText)
        val errorMessage = context.getString(messageRes).replaceAppletText(finAppConfig.appletText)
        callback?.onError(errorCode, errorMessage)
        startErrorPage(context, appId, Error(errorCode, errorTitle, errorMessage))
    }

    /**
     * Common start-failure path. It always calls back with the localized message. Outside
     * component mode it also launches the applet screen through IpcLauncher carrying the error,
     * and it then records the failure event.
     */
    internal fun doOnAppletStartFail(context: Context,
                                     from: Int,
                                     finStoreConfig: FinStoreConfig?,
                                     appletId: String,
                                     appletSequence: Int,
                                     appType: String,
                                     apiUrl: String,
                                     errCode: Int,
                                     desc: Int,
                                     isSingleTask: Boolean,
                                     isSingleProcess: Boolean,
                                     enableMultiSameApplet: Boolean,
                                     callback: FinCallback<*>?,
                                     isComponent: Boolean
    ) {
        val errorMessage = context.getLocalResString(desc).replaceAppletText(finAppConfig.appletText)
        callback?.onError(errCode, errorMessage)
        if (!isComponent) {
            val info = FinAppInfo()
            // A blank id is shown as "undefined", but the event below records the original
            // appletId.
            info.appId = if (appletId.isBlank()) {
                "undefined"
            } else {
                appletId
            }
            info.appType = appType
            info.sequence = appletSequence
            // Without a store config, a placeholder is built with apiUrl in its third and fourth
            // positions and the rest empty or false, so the error screen still carries the server.
            info.finStoreConfig = finStoreConfig ?: FinStoreConfig("", "", apiUrl, apiUrl, "", "", "", false)
            IpcLauncher.instance.launch(
                    context = context,
                    appInfo = info,
                    error = Error(errCode, "", errorMessage),
                    isSingleTask = isSingleTask,
                    isSingleProcess = isSingleProcess,
                    enableMultiSameApplet = enableMultiSameApplet,
                    callback = callback
            )
        }
        recordAppletStartFailEvent(appletId, appletSequence.orElse(-1), appType, apiUrl,
                errorMessage, from)
    }

    /**
     * Records only release-type failures, with the current time and the start source.
     */
    private fun recordAppletStartFailEvent(appletId: String, appletSequence: Int, appType: String, apiUrl: String, callbackMessage: String, from: Int) {
        if (appType != "release") {
            return
        }
        eventRecorder.insertEventWithOptions(appletId, "", appletSequence, false, "", "", apiUrl, callbackMessage, System.currentTimeMillis(), from)
    }

    /**
     * Moves a pending callback from codeId to appletId after the real id is known. Example: moving
     * "c1" to "a1" re-keys the entry. If "c1" had no entry, "a1" is set to null, and an existing
     * "a1" entry is overwritten. Equal ids do nothing.
     */
    fun updateAppletId(codeId: String, appletId: String) {
        if (codeId != appletId) {
            appletCallbacks.put(appletId, appletCallbacks.get(codeId))
            appletCallbacks.remove(codeId)
        }
    }

    /**
     * Sets the current applet id even when no callback is pending. The callback is removed before
     * it is called, so each start reports success at most once.
     */
    fun onAppletSuccess(appId: String) {
        FinAppClient.appletApiManager.currentAppletId = appId
        val callback = appletCallbacks.remove(appId)
        callback?.onSuccess(null)
    }

    /**
     * Removes the pending callback, so a later success for the same id finds nothing.
     */
    fun onAppletLoadFail(appId: String, errCode: Int, errMsg: String) {
        val callback = appletCallbacks.remove(appId)
        callback?.onError(errCode, errMsg)
    }

    /**
     * Starts a bundled applet as "temporary" with fixed version "0.0.0" and a local store config.
     * Any app whose package name differs from the hard-coded one gets
     * UnsupportedOperationException. Only the Android level check runs. There is no debounce and
     * no store verification.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isSingleTask: Boolean = false, isSingleProcess: Boolean = false, callback: FinCallback<*>?) {
        if (context.packageName != "com.syvonix.finosprite") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
        if (!checkBeforeStartApp(context, 0, appInfo.appId, appInfo.sequence, "temporary", null, false, false, false, callback, false)) {
            return
        }
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig = FinStoreConfig(
                finAppConfig.sdkKey,
                finAppConfig.sdkSecret,
                "localAssetsApplets",
                "localAssetsApplets",
                finAppConfig.apiPrefix,
                finAppConfig.sdkFingerprint,
                "MD5"
        )
        // The callback is keyed by appId before launch, so the success or failure reports can find
        // it.
        appletCallbacks[appInfo.appId] = callback
        IpcLauncher.instance.launch(
                context = context,
                appInfo = appInfo,
                isSingleTask = isSingleTask,
                isSingleProcess = isSingleProcess,
                enableMultiSameApplet = false,
                callback = callback
        )
    }

    /**
     * Starts a trial applet from prepared info, using only its store config's apiServer to find
     * the store. It skips the start checks and the debounce, and registers nothing in
     * appletCallbacks. DirectTrialAppletLauncher receives the callback instead.
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean, enableMultiSameApplet: Boolean, callback: FinCallback<*>? = null) {
        val from = finAppInfo.from
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finStore = finStores.getFinStore(apiServer)
        if (finStore == null) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    finAppInfo.appId.nullToEmpty(),
                    finAppInfo.sequence.orElse(-1),
                    "trial",
                    apiServer,
                    11002,
                    R.string.fin_applet_applet_api_server_mismatched_message,
                    isSingleTask,
                    isSingleProcess,
                    enableMultiSameApplet,
                    callback,
                    false
            )
            return
        }
        finStore.checkAppletAvailable(
                context,
                from,
                finAppInfo.appId,
                finAppInfo.codeId,
                finAppInfo.sequence.orElse(-1),
                "trial",
                R.string.fin_applet_code_id_is_invalid,
                DirectTrialAppletLauncher(context, finAppInfo, isSingleTask, isSingleProcess, enableMultiSameApplet, callback)
        )
    }

    /**
     * Same as the full overload with batch download enabled.
     */
    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        downloadApplets(context, apiServer, appIds, true, callback)
    }

    /**
     * Downloads applets from one store. An unknown server fails with 11002. When framework info is
     * already stored under the store's name, the store downloads directly. Otherwise a background
     * task fetches the framework first and then the applets.
     */
    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, isBatchDownloadApplets: Boolean, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        val finStore = finStores.getFinStore(apiServer)
        if (finStore == null) {
            callback.onError(11002, context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText())
        } else {
            if (FrameworkStorage.getFrameworkInfo(context, finStore.finStoreConfig.storeName) != null){
                finStore.downloadApplets(context, appIds, isBatchDownloadApplets, callback)
            } else {
                runAsync(task = FrameworkThenAppletsDownloadTask(finStore, context, appIds, isBatchDownloadApplets, callback))
            }
        }

    }

    companion object {
        private const val TAG = "FinAppManager"
    }
}
