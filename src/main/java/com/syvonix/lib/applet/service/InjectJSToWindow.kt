/*
 * Builds the global variables that the applet's service script reads at start, and delivers them
 * in one of two ways: as a script tag spliced into page HTML, or as globals added directly to a V8
 * runtime. For the HTML path, injectScriptToHtml wraps the output of buildWindowScript and inserts
 * it after the first <head>. For the V8 path, injectIntoV8 works out the same kinds of values from
 * a Host. Both paths use buildLaunchParams for the launch path, query and referrer, and
 * buildUserInfo and buildAccountInfo feed only the V8 path. buildH5Script produces a shorter set
 * of globals for H5 pages.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppInfo.StartParams
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.debug.utils.DebugModeUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.defaultIfEmptyLazy
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal fun injectScriptToHtml(context: Context, html: String, liveComponentNative: Boolean,
        tongcengSupport: String?, pageCountLimit: Int,
        enableDebug: Boolean, startParams: StartParams?,
        appConfig: AppConfig,
        menuButtonRect: JSONObject?,
        extUserInfo: JSONObject?,
        accountInfo: JSONObject?): String {
    val script = "<script>" + buildWindowScript(context,
            liveComponentNative, tongcengSupport, pageCountLimit,
            enableDebug, startParams, appConfig, menuButtonRect, extUserInfo, accountInfo) + "</script>"
    // Only the first literal <head> is replaced, and if the HTML has none it comes back unchanged
    // with nothing injected.
    return html.replaceFirst("<head>", "<head>\n  $script")
}

/**
 * Each value is written as a JavaScript assignment and inserted as it is, so string values must
 * already carry their own quotes, and JSONObject arguments become object literals through their
 * toString.
 */
private fun buildWindowScript(context: Context, liveComponentNative: Boolean,
        tongcengSupport: String?, pageCountLimit: Int,
        enableDebug: Boolean, startParams: StartParams?,
        appConfig: AppConfig,
        menuButtonRect: JSONObject?,
        extUserInfo: JSONObject?,
        accountInfo: JSONObject?) = StringBuilder().let {
    if (liveComponentNative) {
        it.append("window.__fcjs_liveComponetUseNative = true; ")
    }

    // Null or blank values are skipped; any other value is inserted unquoted, so it must itself be
    // a valid JS expression.
    if (!tongcengSupport.isNullOrBlank()) {
        it.append("window.isSupportFinclipTongceng = $tongcengSupport; ")
    }

    // The network type is passed through getWeakNetworkInfo, and the result's toString output is
    // inserted unquoted on the window.__networkStatus line.
    val networkStatus = NetworkStatusUtils.getNetworkType(context).let {
        NetworkStatusUtils.getWeakNetworkInfo(it)
    }.toString()

    it.append("window.__fcjs_user_data_path ='finfile://usr'; ")
    it.append("window.isSupportFinclipWebsocket='true'; ")
    it.append("window.__enableDebug = $enableDebug; ")
    it.append("window.__fcjs_environment = 'miniprogram'; ")
    it.append("window._launchOption = ${buildLaunchParams(startParams, appConfig)}; ")
    it.append("window.__pageCountLimit = $pageCountLimit; ")
    it.append("window.__networkStatus = $networkStatus; ")
    (context as? FinAppHomeActivity)?.let { activity ->
        if (!activity.isDestroyed) {
            // This is written only when the context is a FinAppHomeActivity that is not destroyed;
            // here the flag is a quoted string, whereas injectIntoV8 adds it as a boolean.
            it.append("window.isNewCanvasSupported = '${CanvasRegistry.getManager(activity).isEnabled}';")
        }
    }

    if (menuButtonRect != null) {
        it.append("__fcjs_menuButtonBoundingClientRect = $menuButtonRect; ")
    }

    if (extUserInfo != null) {
        it.append("window.__ext_user_info = $extUserInfo; ")
    }

    if (accountInfo != null) {
        it.append("window.__accountInfo = $accountInfo; ")
    }

    it.toString()
}.also { FLog.d("InjectJSToWindow", "script:$it") }

/**
 * Without start params the path is the root path minus any trailing .html, so 'pages/index.html'
 * gives {"path":"pages/index"}.
 */
internal fun buildLaunchParams(startParams: StartParams?, appConfig: AppConfig) = JSONObject().let {
    if (startParams == null) {
        it.put("path", appConfig.rootPath.removeSuffix(".html"))
        return@let it.toString()
    }
    //页面跳转时有提供 pageURL 时，用pageURL不用默认根路径
    val pageURL = startParams.pageURL.defaultIfEmptyLazy {
        appConfig.rootPath
    }
    it.put("path", pageURL.removeSuffix(".html"))
    val launchParams = startParams.launchParams
    // Splits launchParams on '&' and keeps each piece whose first '=' comes after index 0, so
    // 'a=1&b=2&=x&c' yields query {"a":"1","b":"2"}, with all values kept as strings.
    if (!launchParams.isNullOrBlank()) {
        val query = JSONObject()
        for (query1 in launchParams.split("&".toRegex())) {
            if (query1.indexOf("=") > 0) {
                val param = query1.split("=".toRegex())
                query.put(param[0], param[1])
            }
        }
        it.put("query", query)
    }
    // The referrer is added only when the start params carry one.
    val referrerInfo = startParams.referrerInfo
    referrerInfo?.let { info ->
        it.put("referrerInfo", info)
    }
    it.toString()
}

/**
 * Every statement carries its own javascript: prefix; the data path and page limit are added only
 * for external pages, and a null pageCountLimit is written as null.
 */
internal fun buildH5Script(external: Boolean, pageCountLimit: Int?): String {
    val sb = StringBuilder()
    sb.append("javascript:window.__fcjs_environment = 'miniprogram'; ")
    sb.append("javascript:if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}; ")
    if (external) {
        sb.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
        sb.append("javascript:window.__pageCountLimit = $pageCountLimit; ")
    }
    return sb.toString().also {
        FLog.d("InjectJSToWindow", "script(${if (external) "external " else ""}h5):$it")
    }
}

/**
 * Always includes the API server and appId, adds userId and phone only when they are non-empty,
 * and uses the activity's package name when channel is empty.
 */
internal fun buildUserInfo(host: Host): JSONObject {
    val json = JSONObject()
    val userId = host.finAppConfig.userId
    val phone = host.finAppConfig.phone
    val apiServer = host.finStoreConfig.getApiServer()
    val channel = host.finAppConfig.channel
    json.put("apiServer", apiServer)
    json.put("appId", host.appId)
    if (userId.isNotNullOrEmpty()) {
        json.put("userId", userId)
    }
    if (phone.isNotNullOrEmpty()) {
        json.put("phone", phone)
    }
    if (channel.isNotNullOrEmpty()) {
        json.put("channel", channel)
    } else {
        json.put("channel", host.activity.packageName)
    }
    return json
}

/**
 * Maps the applet's appId, title and avatar to the keys appId, nickname and icon.
 */
internal fun buildAccountInfo(finAppInfo: FinAppInfo): JSONObject {
    val json = JSONObject()
    json.put("appId", finAppInfo.appId)
    json.put("nickname", finAppInfo.appTitle)
    json.put("icon", finAppInfo.appAvatar)
    return json
}

/**
 * Sets most of the globals that buildWindowScript writes, but takes page limit, debug mode and
 * start params from the host; object values are added as JSON strings rather than objects.
 */
internal fun injectIntoV8(host: Host, v8: V8) {
    val context = host.activity
    v8.add("__fcjs_user_data_path", "finfile://usr")
    v8.add("isSupportFinclipWebsocket", "true")
    v8.add("__pageCountLimit", host.finAppConfig.getPageCountLimit())
    v8.add("__enableDebug", DebugModeUtils.isDebugModeOn(context, host.finAppConfig, host.finAppInfo))
    v8.add("_launchOption", buildLaunchParams(host.finContext.startParams, host.appConfig))
    val networkStatus = NetworkStatusUtils.getNetworkType(context).let {
        NetworkStatusUtils.getWeakNetworkInfo(it)
    }.toString()
    v8.add("__networkStatus", networkStatus)
    // Canvas support is added only while the activity is not destroyed.
    if (!context.isDestroyed) {
        v8.add("isNewCanvasSupported", CanvasRegistry.getManager(context).isEnabled)
    }
    // The menu button rect is added only for an AppHost whose title bar exists and returns a rect.
    if (host is AppHost) {
        host.titleBarView.let {
            it?.menuButtonBoundingRect()?.let { rect ->
                v8.add("__fcjs_menuButtonBoundingClientRect", rect.toString())
            }
        }
    }
    v8.add("__ext_user_info", buildUserInfo(host).toString())
    v8.add("__accountInfo",buildAccountInfo(host.finAppInfo).toString())
}
