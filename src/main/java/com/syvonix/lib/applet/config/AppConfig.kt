package com.syvonix.lib.applet.config

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.appendHtmlSuffix
import com.syvonix.lib.applet.modules.ext.getPagePath
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppUtils
import org.json.JSONObject
import java.io.File

/**
 * The applet's app.json config: its pages, window style (per page where a page overrides it), tab
 * bar and flags, and where its unpacked source lives on disk.
 */
class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    var frameworkVersion: String,
    val apiServer: String
) {

    companion object {
        private const val TAG = "AppConfig"

        /** The page path of a route: no query, no ".html". */
        @JvmStatic
        fun getPath(pagePath: String?): String = getPagePath(pagePath).removePrefix("/")
    }

    private var config: JSONObject = JSONObject()

    var isInitialized: Boolean = false
        private set

    private val onInitializeCallbacks = mutableListOf<() -> Unit>()

    /**
     * Reads the app.json text, which the host's applet info keeps; callbacks waiting for the config
     * run once it is read.
     */
    fun initConfig(activity: Activity, host: Host?, configText: String) {
        host?.finAppInfo?.appJson = configText
        config = try {
            JSONObject(configText)
        } catch (e: Exception) {
            FLog.e(TAG, "initConfig", e)
            JSONObject()
        }
        isInitialized = true
        val callbacks = onInitializeCallbacks.toList()
        onInitializeCallbacks.clear()
        callbacks.forEach { it() }
    }

    /** Runs [callback] once the config is read (at once if it already is). */
    fun addOnInitializeCallback(callback: () -> Unit) {
        if (isInitialized) callback() else onInitializeCallbacks.add(callback)
    }

    private val window: JSONObject
        get() = config.optJSONObject("window") ?: config.optJSONObject("global")?.optJSONObject("window") ?: JSONObject()

    /** The window of the page at [path] over the applet's window; the applet's window when null. */
    private fun pageWindow(path: String?): JSONObject {
        if (path.isNullOrBlank()) return window
        val pages = config.optJSONObject("page") ?: return window
        val page = pages.optJSONObject(appendHtmlSuffix(getPath(path))) ?: pages.optJSONObject(getPath(path))
            ?: return window
        return page.optJSONObject("window") ?: page
    }

    private fun windowString(path: String?, key: String, default: String): String {
        val page = pageWindow(path)
        return if (page.has(key)) page.optString(key, default) else window.optString(key, default)
    }

    private fun windowBoolean(path: String?, key: String): Boolean {
        val page = pageWindow(path)
        return if (page.has(key)) page.optBoolean(key) else window.optBoolean(key)
    }

    /** The first page: the entry page, else the first of the pages, with ".html". */
    val rootPath: String
        get() {
            val entry = config.optString("entryPagePath").ifBlank { config.optJSONArray("pages")?.optString(0) ?: "" }
            return appendHtmlSuffix(entry.removePrefix("/"))
        }

    val windowNavigationStyle: String
        get() = window.optString("navigationStyle", "default")

    val windowFullscreen: Boolean
        get() = window.optBoolean("fullscreen")

    val darkMode: Boolean
        get() = config.optBoolean("darkmode")

    val enableWatermark: Boolean
        get() = config.optBoolean("enableWatermark")

    val watermarkExtra: Map<String, Any>?
        get() = config.optJSONObject("watermarkExtra")?.toMap()

    /**
     * The host names of the applet's configured domains, whose certificates HostnameVerifierImpl
     * checks; the applet's info holds no domain lists, so there are none.
     */
    val domains: Set<String>? = null

    /** Headers the applet's network requests carry. */
    val header: Map<String, String>?
        get() = config.optJSONObject("header")?.toMap()?.mapValues { it.value.toString() }

    fun getTabBar(): JSONObject? = config.optJSONObject("tabBar")

    fun getNavigationBarTitleText(path: String?): String = windowString(path, "navigationBarTitleText", "")

    fun getNavigationBarBackgroundColor(path: String?): String =
        windowString(path, "navigationBarBackgroundColor", "#ffffff")

    fun getNavigationBarTextStyle(path: String?): String = windowString(path, "navigationBarTextStyle", "black")

    fun isEnablePullDownRefresh(path: String?): Boolean = windowBoolean(path, "enablePullDownRefresh")

    fun isHideNavigationBarMoreButton(path: String?): Boolean = windowBoolean(path, "navigationBarHideMoreButton")

    fun isHideNavigationBarCloseButton(path: String?): Boolean = windowBoolean(path, "navigationBarHideCloseButton")

    /** The orientation the page at [path] asks for ("auto", "portrait", "landscape"). */
    fun getPageOrientation(path: String?): String = windowString(path, "pageOrientation", "portrait")

    /** The applet's unpacked source directory, ending in "/". */
    fun getMiniAppSourcePath(context: Context): String =
        AppUtils.getFrameworkAppletDir(context, finAppletStoreName, frameworkVersion, appId).absolutePath + File.separator

    /** A file of the applet's source. */
    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))

    fun getMiniAppResourcePath(context: Context, path: String): File = getMiniAppSourcePendingFile(context, path)

    /** The disk path of an applet path: a finfile:// path, an absolute path, or a path in its source. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String = when {
        path.startsWith("finfile://") -> AbsAppletDirProvider.convertFinFilePath(context, this, path)
        File(path).isAbsolute && File(path).exists() -> path
        else -> getMiniAppSourcePendingFile(context, path).absolutePath
    }

    private fun JSONObject.toMap(): Map<String, Any> =
        keys().asSequence().associateWith { get(it) }
}
