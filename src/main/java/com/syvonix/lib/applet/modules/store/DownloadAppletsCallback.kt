/*
 * Converts each successful entry of the batch response into a FinApplet and runs the store's
 * update check for each one on a background task, gathering one AppletDownLoadInfo per applet. A
 * CountDownLatch sized to the applet count makes the task wait until every check has reported.
 * Only then is the collected list handed to callback.onSuccess.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import java.util.Collections
import java.util.concurrent.CountDownLatch

internal class DownloadAppletsCallback(
    private val appletStore: AppletStore,
    private val packageName: String,
    private val packageVersion: String,
    private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    private val batch: Boolean
) : (GrayAppletVersionBatchResp?) -> Unit {

    override fun invoke(resp: GrayAppletVersionBatchResp?) {
        // Runs off the caller's thread because the await below blocks until all checks finish.
        appletStore.runAsync {
            val apps = resp?.list?.mapNotNull {
                it.toFinApplet(packageName, packageVersion)
            }
            // A null response, a null list and an empty list all end in an empty success rather
            // than an error.
            if (apps.isNullOrEmpty()) {
                FLog.d("FinStoreImpl", "downloadApplets can not find any finApplet")
                callback.onSuccess(emptyList())
                return@runAsync
            }
            // Synchronized because completion callbacks may add entries concurrently. Entries
            // appear in completion order, not index order.
            val infoList = Collections.synchronizedList(
                ArrayList<AppletDownLoadInfo>()
            )
            // There is one count per applet: with three applets, the third completion releases the
            // await.
            val countDownLatch = CountDownLatch(apps.size)
            FLog.d("FinStoreImpl", "downloadApplets countDownLatch count = ${countDownLatch.count}")
            apps.forEachIndexed { index, app ->
                FLog.d(
                    "FinStoreImpl",
                    "checkFinAppletForUpdate index=$index  appId=${app.id} + isBatchDownloadApplets = $batch"
                )
                appletStore.checkFinAppletForUpdate(app, batch) {
                    infoList.add(it)
                    countDownLatch.countDown()
                }
            }
            // Wait until every applet has reported its download result
            try {
                countDownLatch.await()
                FLog.d("FinStoreImpl", "callback infoList succeesful")
                callback.onSuccess(infoList)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onSuccess(infoList)
                FLog.d("FinStoreImpl", "downloadApplets packages infoList=$infoList error = ${e.message}")
            }
        }
    }
}
