/*
 * Runs an applet as an embedded component and can swap itself for a freshly built host in the same
 * parent view. Every swap first runs detachHost, which drops the lifecycle fragment and removes
 * this view. Then attachHost has HostManager create and register the replacement, adds its view
 * and calls onReady. restartApplet rebuilds info and config from the original JSON strings kept at
 * construction, while onNewStart takes new arguments and waits for loading to finish.
 */
package com.syvonix.lib.applet.main.host

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.sdk.component.ComponentCallback

class ComponentHost(activity: FragmentActivity,
                                          finAppInfo: FinAppInfo,
                                          isSingleTask: Boolean,
                                          isSingleProcess: Boolean,
                                          extensionApiWhiteList: List<String>?,
                                          launchError: Error?,
                                          private val originalFinAppConfig: String,
                                          private val originalFinAppInfo: String,
                                          callback: ComponentCallback)
    : Host(activity, finAppInfo, isSingleTask, isSingleProcess, extensionApiWhiteList, launchError) {

    companion object {

        private const val TAG = "ComponentHost"
    }

    /**
     * Order matters: the new host is registered in HostManager before its view goes into the
     * container, and onReady is called only after the view is attached.
     */
    private fun attachHost(container: ViewGroup,
                           activity: FragmentActivity,
                           finAppInfo: FinAppInfo,
                           isSingleTask: Boolean,
                           isSingleProcess: Boolean,
                           extensionApiWhiteList: List<String>?,
                           launchError: Error?,
                           originalFinAppConfig: String,
                           originalFinAppInfo: String,
                           componentCallback: ComponentCallback) {
        // 创建新的Host
        val newHost = HostManager.createHost(activity,
                finAppInfo,
                isSingleTask,
                isSingleProcess,
                extensionApiWhiteList,
                launchError,
                originalFinAppConfig,
                originalFinAppInfo,
                componentCallback)
        // 把新的Host的View添加到当前组件上
        container.addView(newHost.getHostView())
        // 通知新的Host准备就绪
        newHost.onReady()
    }

    /**
     * Both the info build and the config parse happen before anything is detached, so on a null
     * info or a bad config JSON the method returns and the current host stays in place.
     */
    override fun restartApplet(appId: String?, pagePath: String?, query: String?) {
        FLog.d(TAG, "restartApplet pagePath:$pagePath query:$query")

        val finAppInfo = buildFinAppInfo(originalFinAppInfo, pagePath, query) ?: return
        val finAppConfig = try {
            gSon.fromJson(originalFinAppConfig, FinAppConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Read before detaching, since after removal the view has no parent; the cast throws if
        // the view isn't attached.
        val container = getHostView().parent as ViewGroup
        detachHost(container)
        // The environment is set from the parsed config before the replacement host is created.
        FinAppEnv.setup(finAppConfig, isSingleTask())
        // Only finAppInfo changes; the rest, including the original strings, carries over so a
        // later restart starts from the same originals.
        attachHost(
                container,
                activity,
                finAppInfo,
                isSingleTask(),
                isSingleProcess(),
                getExtensionApiWhiteList(),
                getLaunchError(),
                originalFinAppConfig,
                originalFinAppInfo,
                componentCallback)
    }

    val componentCallback: ComponentCallback = callback

    /** The component's page: the applet's first page, shown once its packages are in the service. */
    var pageContainer: PageContainer? = null
        private set

    /**
     * No-op once a page exists, so repeated calls add only one page.
     */
    fun launchFirstPage() {
        if (pageContainer != null) return
        val page = PageContainer(activity, this, firstPagePath(), WebApisManager(this), appletController.getService(), "appLaunch")
        pageContainer = page
        // Index 0 puts the page beneath other children of contentLayout; -1 is MATCH_PARENT for
        // both dimensions.
        contentLayout.addView(page, 0, FrameLayout.LayoutParams(-1, -1))
        page.pageCore.show()
        page.onShow()
        transitionToSuccessState()
    }

    /**
     * Release runs only when the activity is finishing or destroyed, but the HostManager entry for
     * this appId is removed in every case.
     */
    override fun onDestroy() {
        if (activity.isFinishingOrDestroyed()) {
            release()
        }
        super.onDestroy()
        HostManager.removeHost(appId)
    }

    fun onNewStart(
            activity: FragmentActivity,
            finAppInfo: FinAppInfo,
            isSingleTask: Boolean,
            isSingleProcess: Boolean,
            extensionApiWhiteList: List<String>?,
            launchError: Error?,
            originalFinAppConfig: String,
            originalFinAppInfo: String,
            callback: ComponentCallback
    ) {
        FLog.d(TAG, "onNewStart")
        var deferred = false
        // While loading is unfinished the swap waits, e.g. a start arriving mid-load runs only
        // from the onComplete callback.
        if (!appletController.loadController.isLoadFinished()) {
            deferred = true
        }

        // The parent is looked up when start runs, not when onNewStart is called, so a deferred
        // run uses wherever the view sits then.
        val start = {
            val container = getHostView().parent as ViewGroup
            detachHost(container)
            attachHost(
                    container,
                    activity,
                    finAppInfo,
                    isSingleTask,
                    isSingleProcess,
                    extensionApiWhiteList,
                    launchError,
                    originalFinAppConfig,
                    originalFinAppInfo,
                    callback)
        }
        if (deferred) {
            // 等待加载完成后再启动
            appletController.loadController.onComplete { start() }
        } else {
            start()
        }
    }

    fun detachHost(container: ViewGroup? = null) {
        val fm = activity.supportFragmentManager
        val oldLifecycleFragment = fm.findFragmentByTag(
                "lifecycle_host_fragment_tag") as? LifecycleFragment
        oldLifecycleFragment?.let {
            // commitNowAllowingStateLoss removes the tagged lifecycle fragment synchronously, even
            // after the activity's state is saved, before the view is taken out.
            fm.beginTransaction()
                    .remove(it)
                    .commitNowAllowingStateLoss()
        }

        // With no container given, the view's current parent is used; it must be a ViewGroup.
        val hostContainer = container ?: getHostView().parent as ViewGroup
        hostContainer.removeView(getHostView())
    }
}
