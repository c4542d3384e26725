package com.syvonix.lib.applet.service

import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import com.syvonix.lib.applet.webview.WebViewFactory
import java.io.File

/**
 * The service layer run in a hidden WebView: the framework's service page is loaded with the
 * window globals injected, the JS bridge is attached as the JavascriptInterface
 * [JS_INTERFACE_NAME], and the package scripts are evaluated in it.
 */
internal class WebViewEngine(appService: ServiceEngineView) : AbsJSEngine(appService), ServiceJSEngine {

    private val host = appService.host

    val jsBridge: JsBridgeInterface = JsBridgeInterface(host, this)

    private val webView: IWebView = WebViewFactory.createWebView(
        host.activity, useTbs(), host.finAppConfig, false
    )

    private var paused = false

    init {
        webView.addJavascriptInterface(jsBridge, JS_INTERFACE_NAME)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                FLog.d(TAG, "service page loaded: $url")
                injectPackageJss()
            }
        })
        (webView as? android.view.View)?.let {
            appService.addView(it, ViewGroup.LayoutParams(0, 0))
        }
    }

    private fun useTbs(): Boolean {
        if (host.finAppConfig.isDisableTbs()) return false
        return try {
            com.tencent.smtt.sdk.QbSdk.getTbsVersion(host.activity) > 0
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The framework's service page, in the directory the applet of this framework version is
     * unpacked to.
     */
    private fun serviceDir(): File {
        val info = getFinAppInfo()
        return AppUtils.getFrameworkAppletDir(
            host.activity, info.finStoreConfig.storeName, info.frameworkVersion.orEmpty(), info.appId
        )
    }

    override fun start() {
        val dir = serviceDir()
        val file = File(dir, SERVICE_HTML)
        if (!file.exists()) {
            FLog.e(TAG, "service page missing: ${file.absolutePath}")
            return
        }
        val html = injectScriptToHtml(
            host.activity, file.readText(), false, null,
            host.finAppConfig.getPageCountLimit(), host.finAppConfig.isDebugMode,
            getFinAppInfo().startParams, getAppConfig(), null,
            buildUserInfo(host), buildAccountInfo(getFinAppInfo())
        )
        webView.loadDataWithBaseURL("file://${dir.absolutePath}/", html, "text/html", "utf-8", null)
    }

    /**
     * A WebView cannot answer synchronously: the script is run and an empty answer returned.
     */
    override fun evaluateScript(scriptStr: String): String {
        executeJavaScript(scriptStr)
        return ""
    }

    override fun injectPackages(packages: List<Package>, onComplete: ValueCallback<String?>) {
        val dir = getPackageManager().getRootDir()
        val scripts = collectPackageJss(packages).map { File(dir, it) }.filter { it.exists() }
        evaluateInOrder(scripts, 0, onComplete)
    }

    private fun evaluateInOrder(scripts: List<File>, index: Int, onComplete: ValueCallback<String?>) {
        if (index >= scripts.size) {
            onComplete.onReceiveValue(scripts.joinToString(",") { it.name })
            return
        }
        webView.executeJavaScript(scripts[index].readText(), ValueCallback {
            evaluateInOrder(scripts, index + 1, onComplete)
        })
    }

    override fun loadPackages(packs: List<Package>) {
        injectPackages(packs, ValueCallback { FLog.d(TAG, "packages injected: $it") })
    }

    override fun executeJavaScript(script: String?, valueCallback: ValueCallback<String>?) {
        webView.executeJavaScript(script, valueCallback)
    }

    override fun handleAsync(event: String?, params: String?, callbackId: String) {
        invokeCallback(event, params, callbackId)
    }

    override fun publishEvent(event: String?, params: String?) {
        sendToServiceJSBridge(event, params)
    }

    fun pauseWebView() {
        webView.onPause()
    }

    override fun pause() {
        paused = true
        webView.pauseTimers()
    }

    override fun resume() {
        if (paused) {
            paused = false
            webView.resumeTimers()
            webView.onResume()
        }
    }

    override fun destroy() {
        webView.removeJavascriptInterface(JS_INTERFACE_NAME)
        webView.destroy()
    }

    override fun getBridgeTag(): String = TAG

    companion object {
        private const val TAG = "WebViewEngine"

        /**
         * The name the service and page scripts reach the native bridge by.
         */
        const val JS_INTERFACE_NAME = "JSBridge"

        private const val SERVICE_HTML = "service.html"
    }
}
