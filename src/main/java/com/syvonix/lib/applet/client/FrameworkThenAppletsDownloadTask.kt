/*
 * Runs as a task that receives a weak holder of the applet manager but never reads it. It chains a
 * framework fetch for this store's config into the store's applet download, and whichever step
 * ends the chain reports to the caller's callback.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.FrameworkInfo

/**
 * Without a local framework: fetches the store's framework first, then downloads the applets.
 */
internal class FrameworkThenAppletsDownloadTask(
    private val finStore: FinStore,
    private val context: Context,
    private val appIds: List<String>,
    private val waitDownloadCompleted: Boolean,
    private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>
) : (WeakHolder<FinAppManager>) -> Unit {
    override fun invoke(holder: WeakHolder<FinAppManager>) {
        // The fetched framework info is not read; the fetch only has to succeed before the applets
        // download.
        finStore.frameworkManager.fetchFrameworkInfo(finStore.finStoreConfig, object : FinSimpleCallback<FrameworkInfo>() {
            override fun onSuccess(result: FrameworkInfo?) {
                finStore.downloadApplets(context, appIds, waitDownloadCompleted, callback)
            }

            override fun onError(code: Int, error: String?) {
                // A failed fetch ends the chain here, so no download starts and the code and
                // message pass on unchanged.
                callback.onError(code, error)
            }
        })
    }
}
