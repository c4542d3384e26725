/*
 * Sends one app-open report through IAppAidlServer.sendAppOpenInfo, with startTime from the
 * constructor and the source taken from appInfo.from rather than from a constructor value.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.modules.ext.orDefault

internal class LaunchAppInfoSenderF(
        private val appId: String,
        private val appInfo: FinAppInfo,
        ignored: String,
        private val appVersionKey: String,
        private val sequence: Int,
        private val frameworkVersionKey: String,
        private val groupIdKey: String,
        private val apiServerKey: String,
        private val startTime: Long
):
        (IAppAidlServer) -> Nothing? {
    override fun invoke(it: IAppAidlServer): Nothing? {
        try {
            // appInfo's fields, including from, are read when invoke runs, not when the sender is
            // built.
            it.sendAppOpenInfo(
                    appId,
                    appVersionKey.orDefault(appInfo.appVersion ?: ""),
                    if(sequence<0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersionKey.orDefault(appInfo.frameworkVersion ?: ""),
                    groupIdKey.orDefault(appInfo.groupId ?: ""),
                    apiServerKey.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                    startTime,
                    appInfo.from
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns null in every case, so callers cannot tell a sent report from a swallowed
        // exception.
        return null
    }

}
