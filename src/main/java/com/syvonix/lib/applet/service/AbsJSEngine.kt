/*
 * Serves as the shared base for the applet's JavaScript service engines. It routes messages from
 * the service script to the launch controller, the API manager, the page layer or the web layer,
 * and it pushes callback results back as JavaScript. It also works out which package scripts still
 * need injecting: injectPackageJss resolves the start page, loads that page's packages off the
 * main thread and passes them to the subclass's loadPackages, which can call either collect method
 * to list scripts not yet present. The isServiceReady flag on the service view is shared by the
 * normal and the game ready events, so only the first of the two takes effect.
 */
package com.syvonix.lib.applet.service

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.packages.PackageManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeHelper
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.loader.AppletController
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.getStringValue
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.parseToIntArray
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.debug.vconsole.VConsoleUtils
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.utils.AppUtils
import org.json.JSONObject
import java.io.File

internal abstract class AbsJSEngine(private val appService: ServiceEngineView) : IJSEngine {

    private val host = appService.host

    /**
     * Computed once, on the first service event, from whatever activity the host holds at that
     * moment; it is not re-evaluated later.
     */
    private val useStandaloneVConsole by lazy {
        VConsoleUtils.isStandalone(getActivity(), this.host)
    }

    /**
     * Re-read from the host on every access rather than captured once.
     */
    private val bridgeManager: AppletController
        get() = host.appletController

    /**
     * This shares the isServiceReady guard with onEventServiceReady, so if the plain service-ready
     * event has already arrived, the game setup below never runs.
     */
    private fun onGameServiceReady() {
        if (appService.isServiceReady) {
            return
        }
        appService.isServiceReady = true

        // The game's service joins the screen, and the game modules registered before the applet
        // was known to be a game (setDeviceOrientation's) start their listeners now.
        val apisManager = getApi().apisManager
        (host as? AppHost)?.initGame(GameService(host), apisManager)
        apisManager.getApi("setDeviceOrientation")?.run { onCreate(); onResume() }
        // This requires the host activity to be a FinAppHomeActivity; the cast has no fallback.
        FinAppHomeHelper.get(getActivity() as FinAppHomeActivity).start()
    }

    override fun notifyPage(event: String?, params: String?) {
        // Both arguments are inserted as raw JavaScript text. For example, event "12" with params
        // {"a":1} becomes invokeCallbackHandler(12,{"a":1}), and a null argument becomes the
        // literal null, so callers must pass valid JS expressions.
        val js = "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)".format(event, params)
        executeJavaScript(js)
    }

    fun getActivity(): FragmentActivity? {
        return appService.host.activity
    }

    fun getApi(): ApiManager {
        return host.appletController.getApiManager()
    }

    fun getAppConfig(): AppConfig {
        return host.appConfig
    }

    fun getAppService(): ServiceEngineView {
        return appService
    }

    fun getFinAppConfig(): FinAppConfig {
        return host.finAppConfig
    }

    fun getFinAppInfo(): FinAppInfo {
        return host.finAppInfo
    }

    fun getLaunchManager() = host.appletController.loadController

    fun getFinContext(): FinContext {
        return host.finContext
    }

    fun getHost(): Host {
        return host
    }

    fun getPackageManager(): PackageManager {
        return getFinContext().packageManager
    }

    fun getWebViewManager(): WebViewManager {
        return getFinContext().webViewManager
    }

    /**
     * Games return early and get no package injection here.
     */
    protected fun injectPackageJss() {
        if (getFinAppInfo().isGame) {
            FLog.d(TAG, "injectPackageJss is game return")
            return
        }
        // The leading slash is dropped because package lookups use bare page paths; for example,
        // rootPath "/pages/index" becomes "pages/index".
        val defKey = getAppConfig().rootPath.removePrefix("/")
        var pageName = defKey
        val startUpParams = getFinAppInfo().startParams
        FLog.d(TAG, "injectPackageJss startParams : $startUpParams")
        if (startUpParams != null) {
            // A blank or missing pageURL falls back to the root path instead of looking up an
            // empty name.
            pageName = startUpParams.pageURL?.takeIf { it.isNotBlank() }
                ?.removePrefix("/") ?: defKey
        }
        val manager = getPackageManager()
        // When no package claims the page, the default package's first non-blank page becomes the
        // page name, and pack may still be null if there is no default package.
        val pack = manager.findPackage(pageName) ?: run {
            val defPack = manager.getDefaultPackage()
            pageName = defPack?.pages?.first { !it.isNullOrBlank() } ?: defKey
            defPack
        }
        FLog.d(TAG, "injectPackageJss path : $pageName, pack : $pack")

        runAsync {
            manager.loadPackage(
                name = pageName,
                callback = object : FinSimpleCallback<List<Package>>() {
                    override fun onSuccess(result: List<Package>) {
                        FLog.d(TAG, "injectPackageJss getPackages result : $result")
                        // The != false test treats a missing activity the same as a finishing one.
                        if (getActivity()?.isFinishingOrDestroyed() != false) {
                            return
                        }
                        getActivity()?.runOnUiThread {
                            if (getActivity()?.isFinishingOrDestroyed() != false) {
                                return@runOnUiThread
                            }
                            // Web view preparation is queued on the UI thread; loadPackages and
                            // release below run on the callback's thread without waiting for it.
                            getWebViewManager().prepareWebViews(getFinAppInfo())
                        }
                        loadPackages(result)
                        // Release comes only after loadPackages has been handed the result.
                        getLaunchManager().release()
                    }

                    override fun onError(code: Int, error: String?) {
                        FLog.e(TAG, "getPageFile onError $code, $error")
                        getActivity()?.runOnUiThread {
                            if (getActivity()?.isFinishingOrDestroyed() != false) {
                                return@runOnUiThread
                            }
                            // The pack captured during lookup decides which error is shown.
                            onGetPackageFailed(pageName, pack, code, error)
                        }
                    }
                }
            )
        }
    }

    abstract fun loadPackages(packs: List<Package>)

    /**
     * Returns one entry per successfully read package, keyed by package name, listing scripts that
     * still need injecting. Each package's encrypted descriptor is read from rootDir/name +
     * FILE_SUFFIX and decrypted with the naming key.
     */
    protected fun collectPackageJssMap(requiredPacks: List<Package>): MutableMap<String, List<String>> {
        val manager = getPackageManager()
        val dir = manager.getRootDir()
        val isLazyLoading = getFinAppInfo().isLazyLoading
        return HashMap<String, List<String>>().also { map ->
            requiredPacks.forEach {
                try {
                    val key = PackageManager.naming.key()
                    val path = "${dir.absolutePath}${File.separator}${it.name}${AppUtils.FILE_SUFFIX}"
                    val byteArray = AppletCacheStore.read(path)
                    val json = AppletCacheStore.decrypt(byteArray, key).toString(charset = Charsets.UTF_8)

                    // Lazy-loading applets take their script list from "lazyCodes"; all others
                    // take it from "links".
                    val keyName = if (isLazyLoading) "lazyCodes" else "links"
                    val list = JSONObject(json).optJSONArray(keyName)?.toList<String>()
                        ?.filterNot { js ->
                            if (js.contains("appservice.app.js")) {
                                // App service scripts are shared names across packages, so
                                // existence is checked under a per-package key. For package
                                // "sub1", "appservice.app.js" is checked as
                                // "sub1_appservice.app.js".
                                manager.exists("${it.name}_$js")
                            } else {
                                manager.exists(js)
                            }
                        }
                    FLog.d(TAG, "getPackageJssForStreamLoad $keyName : ${list}")
                    if (list != null) {
                        // If the app service script is still pending, only its per-package marker
                        // is recorded and the rest of the list is not saved; otherwise the whole
                        // pending list is saved.
                        if (list.contains("appservice.app.js")) {
                            manager.markLoaded("${it.name}_appservice.app.js")
                        } else {
                            manager.saveFileList(list)
                        }
                    }
                    // A package without a name is still filtered and recorded, but it gets no map
                    // entry.
                    it.name?.let { name ->
                        map[name] = list ?: emptyList()

                        manager.loadedNames.add(name)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList<String>()
                }
            }
        }
    }

    /**
     * Same filter as above, but reads plain descriptor files and returns one flat list. The app
     * service script is renamed per package before the exists check, and a failing package adds
     * nothing. An applet without subpackages has only its root's app service script.
     */
    protected fun collectPackageJss(requiredPacks: List<Package>): List<String> {
        val manager = getPackageManager()
        // Without subpackages the root's app service script is the applet's, injected once.
        if (!manager.isSubpackagesEnabled()) {
            // The result is either this single script or empty, and marking it loaded makes every
            // later call return empty.
            return listOf("appservice.app.js").filterNot { manager.exists(it) }.onEach { manager.markLoaded(it) }
        }
        val dir = manager.getRootDir()
        val isLazyLoading = getFinAppInfo().isLazyLoading
        return requiredPacks.map {
            try {
                val fileName = PackageManager.naming.fileName(it)
                val file = File("$dir/$fileName")
                val json = file.readText()
                val keyName = if (isLazyLoading) "lazyCodes" else "links"
                val list = JSONObject(json).optJSONArray(keyName)?.toList<String>()
                    ?.map { js ->
                        if (js == "appservice.app.js") {
                            // The shared name is swapped for the package's own app service name
                            // before the existence check, so each subpackage's copy is tracked
                            // separately.
                            PackageManager.naming.appServiceName(it)
                        } else js
                    }
                    ?.filterNot {
                        manager.exists(it)
                    }
                FLog.d(TAG, "getPackageJSs $keyName : ${list}")
                manager.saveFileList(list)
                it.name?.let { name ->
                    manager.loadedNames.add(name)
                }
                list
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }.orEmpty()
        }.flatten()
    }

    override fun notifyService(event: String?, params: String?, viewId: String?) {
        // The standalone console may consume an event before normal routing; if it returns false,
        // routing continues.
        if (useStandaloneVConsole) {
            if (host.getVConsoleEventHandler().handle(event, params, viewId)) {
                return
            }
        }
        when (event) {
            "custom_event_H5_LOG_MSG" -> {
                FLog.d(TAG, params); return
            }
            "custom_event_gameConfigUpdate" -> {
                onGameConfigUpdate(params)
                return
            }
            "custom_event_gameServiceReady" -> {
                onGameServiceReady()
                return
            }
            "custom_event_serviceReady" -> {
                onEventServiceReady(params)
                return
            }
            "custom_event_serviceStart" -> {
                onEventServiceStart(params)
                return
            }
            "custom_event_onLaunchCalled" -> {
                bridgeManager.onLaunchCalled()
                return
            }
        }
        // Any event not handled above goes to the page views named by viewId.
        bridgeManager.sendToPage(event,
                params,
                parseToIntArray(viewId))
    }

    /**
     * The activity must be present, which the UI-thread check in the caller ensures. A null pack
     * means the page itself was not found; otherwise a subpackage download failed. In both cases
     * the resource string is passed as the default for message.
     */
    private fun onGetPackageFailed(path: String?, pack: Package?, code: Int, message: String?) {
        FLog.d(TAG, "onGetPackageFailed $path, $pack")
        if (pack == null) {
            val error = message.orDefault(getActivity()!!.getString(R.string.fin_applet_page_not_found))
            getLaunchManager().showError(Error(code, "", error), false)
        } else {
            val error =
                message.orDefault(
                    getActivity()!!.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                        .orDefault()
                )
            getLaunchManager().showError(Error(code, "", error), false)
        }
    }

    override fun notifyWeb(event: String?, params: String?, viewId: String?) {
        bridgeManager.sendToWeb(event,
                params,
                parseToIntArray(viewId))
    }

    private fun onEventServiceStart(params: String?) {
        FLog.d(TAG, "onEventServiceStart params=$params")
        getLaunchManager().onServiceStart(bridgeManager, params)
    }

    private fun onGameConfigUpdate(params: String?) {
        // A null payload is ignored.
        if (params != null) {
            FinAppHomeHelper.get(getActivity() as FinAppHomeActivity).update(params)
        }
    }

    private fun onEventServiceReady(params: String?) {
        FLog.d(TAG, "onEventServiceReady params=$params")
        // Only the first ready event proceeds; repeats return here.
        if (appService.isServiceReady) {
            return
        }
        appService.isServiceReady = true
        // The host is notified before the launch manager receives the ready parameters.
        host.notifyServiceReady()
        getLaunchManager().onServiceReady(bridgeManager, params)

        // The remote debug bridge is attached only for web-view engines launched as "remoteDebug".
        if (this is WebViewEngine && getFinAppInfo().appType == "remoteDebug") {
            RemoteDebugManager.attachBridge(jsBridge)
        }
    }

    override fun invokeCallback(
        event: String?,
        params: String?,
        callbackId: String
    ) {
        // "applyUpdate" skips the API manager and goes straight to the controller.
        if ("applyUpdate" == event) {
            bridgeManager.applyUpdate()
        } else {
            // This engine is passed along so the API manager can deliver the result for callbackId
            // back through it.
            getApi().handleEvent(
                Event(
                    event,
                    params,
                    callbackId
                ),
                this
            )
        }
    }

    override fun handleSync(event: String?, params: String?): String? {
        // The event is built without a callback id; the result string is returned directly to the
        // script.
        return getApi().handleSyncEvent(
            Event(
                event,
                params
            )
        )
    }

    companion object {
        private const val TAG = "AbsJSEngine"
    }
}
