/*
 * Puts the applet into a failed state. On entry it builds an error title and message, then does
 * one of two things: it shows a blocking confirm dialog that closes the applet, or it turns the
 * loading page into a failure page with a reload button. Both paths report the failure to the load
 * controller, the main process and the event recorder. The dialog is tied to the host lifecycle
 * through an observer that is added when it is shown and removed when it is dismissed; host
 * destruction runs onExit, which dismisses it. Reload first wipes the applet's stored package,
 * archive, images and database row when the error code calls for it.
 */
package com.syvonix.lib.applet.main.state

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseApplet
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.modules.ext.defaultIfEmptyLazy
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.AppUtils

/**
 * 异常状态机
 */
internal class FailureState(host: Host, private val error: Error,
                            private val alert: Boolean) : BaseApplet(host) {

    /**
     * Kept so that onExit and a repeat showDialog can dismiss it; null before the first show and
     * after exit.
     */
    private var alertDialog: AlertDialog? = null
    // dialog参数(title和message)，用于重复弹dialog时判断内容是否与之前的相同
    private var title: String? = null
    private var message: String? = null
    /**
     * Non-null only between addLifecycleObserver and removeLifecycleObserver, so at most one
     * observer is registered at a time.
     */
    private var lifecycleObserver: LifecycleObserver? = null

    private fun addLifecycleObserver() {
        // Drops any earlier observer first, so repeated showDialog calls never leave two observers
        // on the registry.
        removeLifecycleObserver()
        lifecycleObserver = object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                // Host destruction runs onExit, which dismisses the dialog so it does not outlive
                // the activity.
                onExit()
            }
        }
        host().lifecycleRegistry.addObserver(lifecycleObserver!!)
    }

    private fun removeLifecycleObserver() {
        lifecycleObserver?.let {
            host().lifecycleRegistry.removeObserver(it)
        }
        // Cleared even when nothing was registered, so a second call does nothing.
        lifecycleObserver = null
    }

    override fun onEnter() {
        super.onEnter()

        // Checked before posting so nothing is queued for a dying activity, and checked again
        // inside the runnable because the activity can finish before it runs.
        if (activity().isDestroyed || activity().isFinishing) {
            return
        }

        activity().runOnUiThread {
            if (!activity().isDestroyed && !activity().isFinishing) {
                // The title is taken from the first of these that is set: a fixed resource title
                // for two specific codes, the error's own title, the ApiError title for the code,
                // and finally the defaultIfEmpty result.
                val errorTitle = resolveErrorTitle(error.errCode)
                val errorTitleStr = errorTitle ?: run {
                    val errorTitle = error.title
                        .defaultIfEmptyLazy {
                            ApiError.getTitleError(error.errCode)?.title ?: ""
                        }
                    errorTitle.defaultIfEmpty()
                }
                val errMsg = error.message.defaultIfEmpty()
                if (alert) {
                    // The code is appended to the message, so message "x" with code 500 becomes
                    // "x(500)".
                    showDialog(errorTitleStr, "$errMsg(${error.errCode})")
                } else {
                    val appletPage = loadingPage()
                    appletPage?.apply {
                        // The loading layout is hidden and the capsule menu is switched to its
                        // finished state before the failure UI is revealed.
                        loadingLayout.visibility = View.GONE
                        capsuleView()?.apply {
                            updateMenuState(hide = false, byFinish = true)
                        }
                        // When the title and message are the same text, an empty title is passed
                        // so the failure page does not show that text twice.
                        if (errorTitleStr != errMsg) {
                            onLoadingFailure(errorTitleStr, errMsg + "(" + error.errCode + ")")
                        } else {
                            onLoadingFailure("", errMsg + "(" + error.errCode + ")")
                        }
                        failureLayout.visibility = View.VISIBLE
                        val navigationBar = failedNavigationBar
                        val btnFailReload =
                            failureLayout.findViewById<TextView>(R.id.btnFailReload)
                        navigationBar.visibility = View.VISIBLE
                        navigationBar.setTitle(finAppInfo().appTitle)
                        // btnFailReload is null when the layout has no such view, and then no
                        // reload action is wired.
                        btnFailReload?.setOnClickListener {
                            // 点击重新加载，清除小程序缓存，重新拉取小程序信息
                            clearAppletCache()
                            // The cache is cleared before reloadApplet, so the reload starts
                            // without the deleted local copy.
                            host().reloadApplet()
                        }
                    }
                }
                // Reported in both dialog and page modes, once for each entry that passes the
                // activity check.
                reportAppFailure(error.errCode, errMsg)
            }
        }

        // Runs outside the UI post, even when the activity is finishing. If appletCache.b returns
        // a value for this appId and appType and the controller is ready, the update handler gets
        // it and loading is ended.
        val cacheApplet = loadController().appletCache.findCachedApplet(finAppInfo().appId, finAppInfo().appType)
        if (cacheApplet != null && loadController().isReady) {
            appletUpdateHandler().onAppletLoaded(cacheApplet, loadController().eventCallback)
            loadController().loading = false
        }
        // Only an AppHost is told to exit its process; other hosts skip this step.
        if (host() is AppHost) {
            (host() as AppHost).notifyProcessExit()
        }
    }

    /**
     * Also reached from the lifecycle observer on host destruction; the safe call skips the
     * dismiss when no dialog exists.
     */
    override fun onExit() {
        super.onExit()
        alertDialog?.dismiss()
        alertDialog = null
    }

    /**
     * 按错误码判断是否需要清除小程序缓存，需要时清除
     */
    private fun clearAppletCache() {
        // Disk data is wiped only for errors that Error.shouldClearDiskCacheWithErrorCode accepts;
        // otherwise the reload reuses the existing files.
        if (!Error.shouldClearDiskCacheWithErrorCode(error)) {
            return
        }

        val context = host().activity.application
        val fat = finAppInfo().toFinApplet()
        val dbCache = DomainCrtDatabase.getInstance(context, false).appletCache
        val ver1 = fat.id
        val storeName = fat.finStoreName.nullToEmpty()
        // ver1 is the applet id and ver2 the framework version; together with the store name they
        // locate the stored files.
        val ver2 = fat.frameworkVersion ?: FrameworkStorage.getFrameworkVersion(context, storeName).nullToEmpty()

        // 不含框架的小程序目录
        var dir3 = AppUtils.getAppletDirWithoutFramework(context, storeName, ver1)
        FLog.d(TAG, "clearPartAppletCache appletDirWithoutFramework:" + dir3.absolutePath)
        FileUtils.deleteFileOrDirectory(dir3.absolutePath)
        // 小程序压缩包
        val file = AppUtils.getAppArchiveDir(context, storeName, ver1)
        FLog.d(TAG, "clearPartAppletCache appArchive:" + file.absolutePath)
        FileUtils.deleteFileOrDirectory(file.absolutePath)
        // 小程序目录
        dir3 = AppUtils.getFrameworkAppletDir(context, storeName, ver2, ver1)
        val path = dir3.absolutePath
        FLog.d(TAG, "clearPartAppletCache appPath:$path")
        FileUtils.deleteFileOrDirectory(path)
        // clear image cache
        val imageLoader = ImageLoader.get(context)
        // The icon and the thumbnail are handled only when set, since an empty key has no cache
        // entry to remove.
        if (fat.icon.isNotEmpty()) {
            dir3 = imageLoader.getDiskCacheFile(fat.icon)
            // 小程序图片是可能更新的，需要同时清除内存缓存和磁盘缓存
            imageLoader.removeMemoryCache(fat.icon)
            FileUtils.deleteFileOrDirectory(dir3.absolutePath)
        }
        if (fat.thumbnail.isNotEmpty()) {
            dir3 = imageLoader.getDiskCacheFile(fat.thumbnail)
            imageLoader.removeMemoryCache(fat.thumbnail)
            FileUtils.deleteFileOrDirectory(dir3.absolutePath)
        }
        // The database row is removed by the applet id, the same key used for the directories,
        // after all file deletions.
        dbCache.remove(ver1)
    }

    private fun showDialog(title: String, message: String) {
        // The observer is registered on every call, and the dismiss listener set in buildDialog
        // removes it again.
        addLifecycleObserver()

        // 页面销毁时关闭dialog，dialog关闭时移除生命周期观察者
        // 要在dialog为空或者参数变化的情况下才需初始化或者重新显示对话框
        fun buildDialog() {
            // The text is remembered so that a later call with the same title and message can
            // reuse this dialog.
            this.title = title
            this.message = message
            // Not cancelable, so the only ways out are the confirm button, which closes the
            // applet, and host destruction.
            alertDialog = AlertDialog.Builder(activity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    host().closeApplet()
                }
                .setCancelable(false)
                .setOnDismissListener {
                    // 释放引用
                    removeLifecycleObserver()
                }
                .create()
        }

        if (alertDialog == null) {
            buildDialog()
        } else {
            // The dialog is rebuilt only when the text changed; the old one is dismissed first so
            // two dialogs never stack.
            if (this.title != title || this.message != message) {
                alertDialog?.dismiss()
                buildDialog()
            }
        }
        // Called on both paths, so a reused dialog is shown again with its earlier text.
        alertDialog?.show()
    }

    private fun reportEvent(errorMsg: String) {
        // The timestamp is taken at report time, and nullable app info strings are recorded as
        // empty text.
        eventRecorder.insertEventWithOptions(
            finAppInfo().appId.nullToEmpty(),
            finAppInfo().appVersion.nullToEmpty(),
            finAppInfo().sequence,
            finAppInfo().isGrayVersion,
            finAppInfo().frameworkVersion.nullToEmpty(),
            finAppInfo().groupId.nullToEmpty(),
            finAppInfo().finStoreConfig.apiServer,
            errorMsg,
            System.currentTimeMillis(),
            finAppInfo().from
        )
    }

    private fun reportAppFailure(errorCode: Int, errorMsg: String) {
        // Status is recorded as "failure" without uploading. The main-process callback receives
        // false, the app id, the code and the message without the code suffix.
        loadController().reportLoadStatus("failure", upload = false)
        host().invokeAidlServerApi("onAppFailure") { onAppFailure(false, finAppInfo().appId, errorCode, errorMsg) }
        reportEvent(errorMsg)
    }

    private fun resolveErrorTitle(errCode: Int): String? {
        return when (errCode) {
            // Only these two codes get a fixed resource title; any other code returns null and
            // onEnter falls back to the error's own title.
            12023 -> activity().getString(R.string.fin_applet_error_code_download_framework_file_failed_title)
            12024 -> activity().getString(R.string.fin_applet_error_code_download_applet_file_failed_title)
            else -> null
        }
    }

    companion object {
        private const val TAG = "FailureState"
    }

}
