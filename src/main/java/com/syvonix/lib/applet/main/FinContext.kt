/*
 * Holds the runtime state of one applet opened by a Host: launch timing and its performance trace,
 * menu icon preloading, domain and certificate checkers, and the WebView setup. init() must run
 * first, since it starts cold-launch timing, creates performanceManager, copies the start params
 * and builds packageManager. setup() then fixes the WebView data directory suffix, creates
 * domainChecker and webViewManager, and loads the applet. Launch duration comes from the start
 * times set by the cold or hot launch methods and the end time set by onAppLaunchEnd. Changes to
 * appOpenTime and isRunningBackgroundTasks are reported to the host.
 */
package com.syvonix.lib.applet.main

import android.os.Build
import android.support.v4.app.FragmentActivity
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.ApiChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.core.domain.DomainCrtChecker
import com.syvonix.lib.applet.packages.PackageManager
import com.syvonix.lib.applet.core.performance.AppletPerformanceManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.CryptoUtil.CoreManagerHolder
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File

class FinContext(private val host: Host) {

    companion object {
        private const val TAG = "FinContext"
        /**
         * Number of extra attempts after a failed menu image load, so each url is requested at
         * most four times.
         */
        private const val MAX_RETRY_COUNT = 3
    }

    internal val activity: FragmentActivity = host.activity

    lateinit var packageManager: PackageManager

    lateinit var apiChecker: ApiChecker

    var startParams: FinAppInfo.StartParams? = null

    /**
     * Set back to false at each cold or hot launch start, and set to true in onAppLaunchEnd.
     */
    var isAppLaunchDurationRecorded = false

    /**
     * 小程序是否需要在后台执行任务
     */
    var isRunningBackgroundTasks: Boolean = false
        set(value) {
            // Stored before the host is notified, so onRuntimeStateChanged sees the new value.
            field = value
            host.onRuntimeStateChanged()
        }

    var menuInfo: MenuInfo? = null

    var menuInfoV2: MenuInfo? = null

    lateinit var webViewManager: WebViewManager

    /**
     * 用于Android 9.0以上的系统，多进程场景下，设置WebView的DirectorySuffix。
     */
    @Volatile
    private var webViewDataDirectorySuffix: String? = null

    /**
     * Built on first access, not when the context is created.
     */
    val okHttpUtil: OkHttpUtil by lazy {
        OkHttpUtil(host)
    }

    /**
     * Stays null until setup() runs.
     */
    var domainChecker: DomainChecker? = null

    /**
     * Created on the first call to setDomainCrts(List).
     */
    var domainCrtChecker: DomainCrtChecker? = null

    var onAppRouteStartParams: FinAppInfo.StartParams? = null

    lateinit var performanceManager: IAppletPerformanceManager

    /**
     * Holds the most recent cold or hot launch start time.
     */
    var appOpenTime: Long = 0
        set(value) {
            FLog.d(TAG, "appOpenTime set $value")
            field = value
            host.onRuntimeStateChanged()
        }

    private var appColdLaunchStartTime: Long = 0

    private var appHotLaunchStartTime: Long = 0

    private var appLaunchEndTime: Long = 0

    /**
     * Each call replaces performanceManager and opens an appLaunch trace stamped with the cold
     * start time.
     */
    private fun onAppColdLaunchStart() {
        setAppColdLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false

        performanceManager = AppletPerformanceManager(host)
        performanceManager.traceEventStart(
            Performance(
                "navigation",
                "appLaunch",
                startTime = appColdLaunchStartTime
            )
        )
    }

    private fun setAppColdLaunchStartTime(value: Long) {
        // Both launch setters go through the appOpenTime setter, so each start time is also logged
        // and host.onRuntimeStateChanged() runs.
        appOpenTime = value
        appColdLaunchStartTime = value
    }

    private fun setAppHotLaunchStartTime(value: Long) {
        appOpenTime = value
        appHotLaunchStartTime = value
    }

    /**
     * Returns early below API 28. Otherwise the suffix is the store name joined to appId, or the
     * current millis when that result is blank. WebViewSetup runs only for multi-process use, and
     * because of the null check, later calls do nothing.
     */
    private fun setWebViewDataDirectorySuffix(isSingleProcess: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        if (webViewDataDirectorySuffix == null) {
            webViewDataDirectorySuffix = host.finAppInfo.finStoreConfig.storeName +
                    host.finAppInfo.appId
            if (webViewDataDirectorySuffix.isNullOrBlank()) {
                webViewDataDirectorySuffix = System.currentTimeMillis().toString()
            }
            FLog.d(TAG, "webViewDataDirectorySuffix : $webViewDataDirectorySuffix")
            if (!isSingleProcess) {
                WebViewSetup.setup(activity, webViewDataDirectorySuffix, host.finAppConfig.isDisableTbs())
            }
        }
    }

    /**
     * Measures from the later of the two start times, so a hot start hides an older cold one.
     * Example: cold 1000, hot 5000, end 5600 gives 600. If no end was recorded after the latest
     * start, the result is negative.
     */
    fun getAppLaunchDuration(): Long {
        val finalStartTime = maxOf(appColdLaunchStartTime, appHotLaunchStartTime)
        FLog.d(
            TAG,
            "getAppLaunchDuration: $appColdLaunchStartTime, $appHotLaunchStartTime, $finalStartTime"
        )
        return appLaunchEndTime - finalStartTime
    }

    fun getAppConfig(): AppConfig = host.appConfig

    fun getFinAppConfig(): FinAppConfig = host.finAppConfig

    fun getFinAppInfo(): FinAppInfo = host.finAppInfo

    fun init() {
        onAppColdLaunchStart()
        // Null when the host has no start params.
        startParams = host.finAppInfo.startParams?.deepCopy()
        packageManager = PackageManager(activity, host)
    }

    /**
     * For each menu entry, the dark image is used in dark theme when it is set, and the normal
     * image otherwise. Entries with no image are skipped.
     */
    fun loadMenuImage(finAppInfo: FinAppInfo, menuInfo: MenuInfo?) {
        fun loadImage(url: String) {
            var retryCount = 0
            // Retries the download a limited number of times on failure
            fun load() {
                ImageLoader.get(activity).load(url, object : FileCallback {
                    override fun onLoadSuccess(file: File) {
                        FLog.d(TAG, "loadMenuImage onLoadSuccess")
                    }

                    override fun onLoadFailure() {
                        FLog.d(TAG, "loadMenuImage onLoadFailure : $retryCount")
                        if (retryCount < MAX_RETRY_COUNT) {
                            // Each url has its own counter, shared by its nested load calls. With
                            // four failures in a row, the first try plus three retries run, and
                            // then loading stops.
                            retryCount++
                            load()
                        }
                    }
                })
            }
            load()
        }
        menuInfo?.list?.forEach {
            val isDarkStyle = ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
            var image: String? = if (isDarkStyle) it?.darkImage else null
            if (image.isNullOrBlank()) {
                image = it?.image
            }
            if (!image.isNullOrBlank()) {
                // A relative path such as "/img/a.png" gets apiServer put in front of it, while an
                // http or https url is used as it is.
                val domain: String = if (!URLUtil.isNetworkUrl(image)) {
                    finAppInfo.finStoreConfig.apiServer
                } else {
                    ""
                }
                loadImage("$domain$image")
            }
        }
    }

    fun onAppHotLaunchStart() {
        setAppHotLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
    }

    /**
     * The end time is always recorded. The trace is closed only for cold starts, and only if
     * init() has created performanceManager.
     */
    fun onAppLaunchEnd(isColdStart: Boolean, pagePath: String, pageId: Int?) {
        appLaunchEndTime = System.currentTimeMillis()
        isAppLaunchDurationRecorded = true
        if (isColdStart) {
            if (::performanceManager.isInitialized) {
                performanceManager.traceEventEnd(
                    Performance(
                        "navigation",
                        "appLaunch",
                        startTime = appLaunchEndTime,
                        path = AppConfig.getPath(pagePath),
                        pageId = pageId,
                        target = "appLaunch"
                    )
                )
            }
        }
    }

    /**
     * Loads the cached certificates for the applet's group and decodes the crt of each copy, using
     * "" when crt is null. With no groupId, the checker is left untouched.
     */
    fun setDomainCrts() {
        val groupId = host.finAppInfo.groupId
        if (groupId.isNullOrEmpty()) {
            return
        }
        val manager = CoreManagerHolder.getCoreManager()
        setDomainCrts(DomainCrtDatabase
                .getInstance(activity.application)
                .getCache(groupId)
                .getAll()?.map {
                    val copy = it.deepCopy()
                    copy.crt = manager.decodeKey(copy.crt ?: "")
                    copy
                })
    }

    /**
     * The list, which may be null, is passed on as given to the checker, which is created here on
     * the first call.
     */
    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        if (domainCrtChecker == null) {
            domainCrtChecker = DomainCrtChecker()
        }
        domainCrtChecker?.setDomainCrts(domainCrts)
    }

    /**
     * The data directory suffix step runs before WebViewManager is built and loads the applet
     * info.
     */
    fun setup(isSingleProcess: Boolean) {
        setWebViewDataDirectorySuffix(isSingleProcess)
        // The applet's info holds no domain lists, so none is configured and DomainChecker allows
        // every valid url.
        domainChecker = DomainChecker(emptyMap())
        webViewManager = WebViewManager(host)
        webViewManager.load(getFinAppInfo())
    }

}
