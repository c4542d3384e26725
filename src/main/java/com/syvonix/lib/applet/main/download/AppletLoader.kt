/*
 * Manages domain certificates and subpackage loading for an applet host. Certificates are read
 * from a per-app cache, normalised and decoded, then pushed to the host runtime. fetchDomainCrts
 * sends the cached set to the server, applies the returned additions and removals to that cache,
 * and then re-syncs the runtime. loadPackageForPage picks which package holds the requested page
 * and serves it from a local file when present, otherwise downloads it. Results go to a
 * FinCallback. Errors from the certificate request are only logged.
 */
package com.syvonix.lib.applet.main.download

import android.app.Application

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.getPagePath
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.CrtDecoder
import com.syvonix.lib.applet.utils.CryptoUtil

import java.io.File

/**
 * The event callback is exposed to Java as eventCallbackValue. It is also the instance passed to
 * the FrameworkManager.
 */
abstract class AppletLoader(host: Host, @get:JvmName("eventCallbackValue") protected val eventCallback: AppletEventCallback) :
    BaseApplet(host) {

    /**
     * Resolved lazily, so activity is only read on first use.
     */
    private val application: Application by lazy { activity.application }

    /**
     * Built on first access from the application, finAppConfig and this loader's event callback.
     */
    internal val frameworkManager by lazy {
        FrameworkManager(
            application,
            finAppConfig,
            getEventCallback()
        )
    }

    /**
     * Pushes the cached certificates for appId to the runtime. Each entry is deep-copied, so the
     * cached rows keep their raw domain and encoded crt.
     */
    private fun syncDomainCrts(appId: String) {
        val manager = CryptoUtil.CoreManagerHolder.getCoreManager()
        // A null cache result becomes an empty list, so the runtime then gets an empty list rather
        // than nothing.
        val localDomainCrts =
            (getDatabase().getCache(appId).getAll() ?: emptyList()).map { domainCrt ->
                val decodeDomainCrt = domainCrt.deepCopy()
                //域名二次清洗
                decodeDomainCrt.domain = (domainCrt.domain ?: "")
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
                    .substringBefore(":")
                    .substringBefore("：")

                //证书解密
                val keyOrIv = domainCrt.crt ?: ""
                // Decoding is tried with decodeKey first and falls back to decodeKeyBySM only when
                // that yields null or blank. If both fail, the entry keeps whatever the fallback
                // returned.
                decodeDomainCrt.crt = manager.decodeKey(keyOrIv).let {
                    if (it.isNullOrBlank()) {
                        manager.decodeKeyBySM(keyOrIv)
                    } else it
                }
                decodeDomainCrt
            }
        FLog.d("DownloadState", "syncDomainCrts \r\n $localDomainCrts")
        // Replaces the runtime's certificate list with the decoded copies. Every path that changes
        // the cache calls this method afterwards.
        host.getRuntime().setDomainCrts(localDomainCrts)
    }

    internal val domainCrtStore
        get() = getDatabase().appletCache

    /**
     * Returns the same instance passed to the constructor.
     */
    fun getEventCallback(): AppletEventCallback {
        return eventCallback
    }

    /**
     * Looks up the database instance through the activity's application on each call.
     */
    fun getDatabase(): DomainCrtDatabase {
        return DomainCrtDatabase.getInstance(activity.application)
    }

    /**
     * Custom avatar and title from finAppInfo overwrite the applet's icon and name only when
     * non-empty. The applet is then saved with those overrides applied.
     */
    fun applyCustomInfo(applet: FinApplet) {
        if (finAppInfo.customAppAvatar.isNotNullOrEmpty()) {
            applet.icon = finAppInfo.customAppAvatar
        }
        if (finAppInfo.customAppTitle.isNotNullOrEmpty()) {
            applet.name = finAppInfo.customAppTitle
        }
        // Only release applets are also saved under the current user id (their record takes the
        // count of uses).
        if (applet.getAppletType() == "release") {
            // A null user id is saved as an empty string.
            getDatabase().usedAppletStore.save(applet, finAppConfig.getUserId().orEmpty())
        }
        // Every applet, whatever its type, is saved to appletCache and marked as used.
        domainCrtStore.saveAndMarkUsed(applet)
    }

    fun openApplet(
        finAppInfo: FinAppInfo,
        forceNewInstance: Boolean
    ) {
        // The open itself is done by an AppletOpenAction that carries this loader, the force flag
        // and the info.
        openAppletWith(finAppInfo, AppletOpenAction(this, forceNewInstance, finAppInfo))
    }

    /**
     * Starts the applet on the host and only then turns the loading state off.
     */
    open fun startHostApplet(finAppInfo: FinAppInfo) {
        host.start(finAppInfo)
        controller.setLoading(false)
    }

    /**
     * Shows the failure through controller.showFailure. The dialog variant below uses setFailure
     * instead.
     */
    open fun showError(code: Int, title: String, message: String) {
        controller.showFailure(false, code, title, message)
    }

    fun openAppletWithInfo(finAppInfo: FinAppInfo, finApplet: FinApplet) {
        openAppletWith(finAppInfo) {
            startHostApplet(finAppInfo)
        }
    }

    /**
     * The codeId and appId pair is sent through the host's AIDL server API under the name
     * updateAppletId.
     */
    fun updateAppletId(codeId: String, appId: String) {
        host.invokeAidlServerApi("updateAppletId", UpdateAppletIdAction(codeId, appId))
    }

    /**
     * Does nothing for a null or empty appId. It also does nothing when the cache holds no
     * entries, so the runtime list is left untouched in that case.
     */
    fun clearDomainCrts(appId: String?) {
        if (appId.isNullOrEmpty()) {
            return
        }
        val cache = getDatabase().getCache(appId)
        val crtsLocal = cache.getAll()
        FLog.d("DownloadState", "clearDomainCrts $crtsLocal")
        if (crtsLocal.isNullOrEmpty()) {
            return
        }
        cache.clearAll()
        // Re-syncs after clearing, which pushes an empty list to the runtime.
        syncDomainCrts(appId)
    }

    fun showErrorDialog(code: Int, title: String, message: String) {
        controller.setFailure(false, code, title, message)
    }

    /**
     * Skipped for a missing appId and for local-interface applets.
     */
    fun fetchDomainCrts(appId: String?) {
        if (appId.isNullOrEmpty() || finAppInfo.isLocalInterfaceApplet) {
            return
        }
        val cache = getDatabase().getCache(appId)
        // Sends domain → (decoded crt, expired) so the server can compare against what is cached.
        // Null domains become "", and duplicate domains keep the last entry. The map itself is
        // null when the cache returns null.
        val crtsLocal = cache.getAll()?.associate { domainCrt ->
            (domainCrt.domain ?: "") to ValidateDomainCrtValue(
                CrtDecoder.decode(domainCrt.crt) ?: "",
                domainCrt.expired
            )
        }
        FLog.d("DownloadState", "getDomainCrts \r\n $crtsLocal")
        RequestServices.getAppScope()
            .request(
                gSon.toJson(finStoreConfig),
                DomainCrtReq(appId, crtsLocal).apply {
                    // The request is signed with the store's sdkSecret and cryptType before it is
                    // enqueued.
                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            )
            .enqueue(object : Callback<ApiResponse<String>> {
                // Network failure is only logged. The cache and runtime stay as they were.
                override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FLog.e(
                        "DownloadState",
                        "Service exception，domain cert request failed  ${t.localizedMessage} "
                    )
                }

                override fun onResponse(
                    call: Call<ApiResponse<String>>,
                    response: Response<ApiResponse<String>>
                ) {
                    if (response.isSuccessful()) {
                        val body = response.body() as ApiResponse<String>
                        FLog.d("DownloadState", "getDomainCrts \r\n $body")
                        // A blank payload, a payload that does not decode, or a payload that does
                        // not parse leaves the cache unchanged and skips the sync.
                        if (body.data.isNullOrBlank()) {
                            return
                        }

                        val decodeKey =
                            CryptoUtil.CoreManagerHolder.getCoreManager().decodeKey(body.data)
                        if (decodeKey.isNullOrBlank()) {
                            return
                        }
                        val domainCrtResp = try {
                            gSon.fromJson(decodeKey, DomainCrtListResp::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        if (domainCrtResp != null) {
                            // Missing fields default to "" or false, so an entry without a crt is
                            // treated as a removal below.
                            val domainCrts = domainCrtResp.domains?.map { domainCrtResp ->
                                DomainCrt(
                                    appId,
                                    domainCrtResp.domain ?: "",
                                    domainCrtResp.crt ?: "",
                                    domainCrtResp.expired ?: false
                                )
                            }
                            // A blank crt deletes that domain from the cache, and any other value
                            // saves the entry. For example, [{a.cn, X}, {b.cn, ""}] saves a.cn and
                            // removes b.cn. Domains the server does not mention are kept.
                            domainCrts?.forEach { domainCrt ->
                                if (domainCrt.crt.isNullOrBlank()) {
                                    cache.remove(domainCrt.domain ?: "")
                                } else {
                                    cache.save(domainCrt)
                                }
                            }
                            syncDomainCrts(appId)
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        // Falls back to bodyError when errorMsg is blank. The error is logged
                        // only.
                        val errorMsg =
                            if (error.errorMsg.isBlank()) error.bodyError else error.errorMsg
                        FLog.e(
                            "DownloadState",
                            "Service exception，domain cert request failed  ${
                                Throwable(errorMsg).localizedMessage
                            } "
                        )
                    }
                }
            })
    }

    /**
     * Resolves the package that holds startParams' page and loads it. In some cases the __APP__
     * package is loaded first. callback receives only the result for the page's package.
     */
    fun loadPackageForPage(
        checkReadyForAppletUpdate: Boolean,
        frameworkVersion: String,
        applet: FinApplet,
        startParams: FinAppInfo.StartParams?,
        callback: FinCallback<File>,
    ) {
        val packages = applet.packages

        fun findAppPackage(): Package? {
            return packages?.find { it?.name == "__APP__" }
        }

        fun findEntryPackage(): Package? {
            val entryPagePath = applet.packageConfig?.entryPagePath
            if (entryPagePath.isNullOrBlank()) {
                return null
            }
            // Null when no entry page is configured. Otherwise it is the first package whose pages
            // list contains that path exactly.
            return packages?.find { it?.pages?.contains(entryPagePath) ?: false }
        }

        fun loadPackage(
            checkReadyForAppletUpdate: Boolean,
            frameworkVersion: String,
            finApplet: FinApplet,
            pack: Package,
            callback: FinCallback<File>
        ) {
            // The package file is located using a FinAppInfo built from the applet, with the
            // host's store config attached.
            val file = finContext.packageManager.getPackageFile(
                pack,
                finApplet.toFinAppInfo().also {
                    it.finStoreConfig = host.finStoreConfig
                }
            )
            // An existing file succeeds immediately with no download. Otherwise the subpackage is
            // downloaded, and that download reports to the same callback.
            if (file.exists()) {
                callback.onSuccess(file)
            } else {
                packageDownloader.downloadSubpackageFromParams(
                    finAppInfo.from,
                    checkReadyForAppletUpdate,
                    frameworkVersion,
                    finApplet,
                    pack,
                    callback
                )
            }
        }

        val appPackage = findAppPackage()
        // A leading "/" is dropped before getPagePath is applied, so "/p/a" and "p/a" resolve
        // alike.
        val pageUrl = startParams?.pageURL?.removePrefix("/")
        val pageId = getPagePath(pageUrl)
        // Without a page id the entry page decides. Otherwise the first package with a page whose
        // getPagePath equals pageId is chosen.
        val packageHasPage = if (pageId.isNullOrBlank()) {
            findEntryPackage()
        } else {
            packages?.find { it?.pages?.any { getPagePath(it) == pageId } ?: false }
        }
        // No package holds the page. The __APP__ package is then used as a fallback, and error
        // 13001 is reported only when there is no __APP__ package either.
        if (packageHasPage == null) {
            if (appPackage == null) {
                callback.onError(
                    13001,
                    activity.getString(R.string.fin_applet_page_not_found_notice).replaceAppletText()
                )
            } else {
                loadPackage(checkReadyForAppletUpdate, frameworkVersion, applet, appPackage, callback)
            }
        } else if (packageHasPage.independent == true || appPackage == null || packageHasPage == appPackage) {
            loadPackage(checkReadyForAppletUpdate, frameworkVersion, applet, packageHasPage, callback)
        } else {
            // load the app package first, then the package that holds the page
            loadPackage(checkReadyForAppletUpdate, frameworkVersion, applet, appPackage, object : FinSimpleCallback<File>() {
                // The page package is loaded even when the __APP__ load fails. That failure is not
                // passed on to the caller.
                override fun onError(code: Int, msg: String?) {
                    loadPackage(checkReadyForAppletUpdate, frameworkVersion, applet, packageHasPage, callback)
                }

                override fun onSuccess(result: File) {
                    loadPackage(checkReadyForAppletUpdate, frameworkVersion, applet, packageHasPage, callback)
                }
            })
        }
    }
}
