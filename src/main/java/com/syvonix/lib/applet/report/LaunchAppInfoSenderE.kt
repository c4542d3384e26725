/*
 * Sends one launch-failure report through IAppAidlServer.sendLaunchFailInfo, carrying the error
 * code, failure time and message with the app fields resolved against appInfo. Exceptions from the
 * call are printed and dropped, so a failure report can itself fail without notice.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.modules.ext.orDefault

internal class LaunchAppInfoSenderE(
        private val appId: String,
        private val appInfo: FinAppInfo,
        ignored: String,
        private val appVersionKey: String,
        private val sequence: Int,
        private val frameworkVersionKey: String,
        private val groupIdKey: String,
        private val apiServerKey: String,
        private val errorCode: Long,
        private val applaunchFailTime: Long,
        private val errorMsg: String,
        private val isReportEveryTime: Int
):
        (IAppAidlServer) -> Nothing? {
    override fun invoke(it: IAppAidlServer): Nothing? {
        try {
            // appVersion, frameworkVersion and groupId on appInfo may be null; each is replaced by
            // an empty string before orDefault receives it.
            it.sendLaunchFailInfo(
                    appId,
                    appVersionKey.orDefault(appInfo.appVersion ?: ""),
                    if(sequence<0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersionKey.orDefault(appInfo.frameworkVersion ?: ""),
                    groupIdKey.orDefault(appInfo.groupId ?: ""),
                    apiServerKey.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                    errorCode,
                    applaunchFailTime,
                    errorMsg,
                    isReportEveryTime
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Always null, the sole value of Nothing?.
        return null
    }

}
