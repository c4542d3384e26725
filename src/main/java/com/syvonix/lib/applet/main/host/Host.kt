package com.syvonix.lib.applet.main.host

import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet runtime's host between [HostBase] (main-process link, lifecycle) and the screen
 * ([AppHost]) or View ([ComponentHost]) it runs in: the view tree the applet is shown in and the
 * loading page.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isSingleTask: Boolean,
    isSingleProcess: Boolean,
    extensionApiWhiteList: List<String>?,
    error: Error?
) : HostBase(activity, finAppInfo, isSingleTask, isSingleProcess, extensionApiWhiteList, error) {

    /** The root of a host's views; finds its host from a View tree (ComponentHolder). */
    class HostContainer(context: Context, val host: Host) : FrameLayout(context) {
        init {
            id = R.id.hostContainer
        }
    }

    override val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    val hostView: ViewGroup by lazy { HostContainer(activity, this) }

    /** Where the applet's pages, title bar and web views go. */
    val contentLayout: FrameLayout by lazy {
        FrameLayout(activity).also { hostView.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    }

    /** The loading page: the host app's class from the UI config, else the SDK's own. */
    val loadingView: FinAppletDefaultLoadingPage by lazy {
        val cls = finAppConfig.uiConfig?.loadingLayoutCls
        val page = if (cls != null && FinAppletDefaultLoadingPage::class.java.isAssignableFrom(cls)) {
            cls.getConstructor(Context::class.java).newInstance(activity) as FinAppletDefaultLoadingPage
        } else {
            FinAppletDefaultLoadingPage(activity)
        }
        page.also { hostView.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    }

    fun getHostView(): ViewGroup = hostView

    fun getRootLayout(): View = hostView

    abstract fun restartApplet(newSessionId: String?, pagePath: String?, query: String?)

    /** The same call as [invokeAidlServerApi], under the name the event reporter uses. */
    fun callApi(apiName: String, api: IAppAidlServer.() -> Any?) = invokeAidlServerApi(apiName, api)

    /**
     * The applet info to restart with: [json] (the info the applet was opened with) pointed at
     * [pagePath] and [query]; null if [json] can't be read.
     */
    fun buildFinAppInfo(json: String?, pagePath: String?, query: String?): FinAppInfo? {
        val info = try {
            gSon.fromJson(json, FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return null
        val startParams = info.startParams?.deepCopy() ?: FinAppInfo.StartParams(null, null, null, null)
        startParams.pageURL = pagePath
        startParams.launchParams = query
        info.startParams = startParams
        return info
    }

    fun buildRestartInfo(json: String?, pagePath: String?, query: String?): FinAppInfo? =
        buildFinAppInfo(json, pagePath, query)

    /** True when the host handled Back itself. */
    open fun onBackPressed(): Boolean = false

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
