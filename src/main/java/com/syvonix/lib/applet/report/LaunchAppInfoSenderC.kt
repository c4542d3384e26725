/*
 * Sends one page-load report through IAppAidlServer.sendPageLoadInfo whenever the instance is
 * invoked as a function. The shared app fields are resolved against appInfo, and the page, event
 * and timing fields are passed through unchanged.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.modules.ext.orDefault

/**
 * Because it is an (IAppAidlServer) -> Nothing? function, an instance can be handed to any code
 * that accepts such a lambda and calls it with a server.
 */
internal class LaunchAppInfoSenderC(
    private val appId: String,
    private val appInfo: FinAppInfo,
    ignored: String,
    private val appVersionKey: String,
    private val sequence: Int,
    private val frameworkVersionKey: String,
    private val groupIdKey: String,
    private val apiServerKey: String,
    private val startTime: String,
    private val eventId: String,
    private val launchDuration: Long,
    private val page: String,
    private val isReportEveryTime: Int
) :
    (IAppAidlServer) -> Nothing? {
    override fun invoke(it: IAppAidlServer): Nothing? {
        try {
            it.sendPageLoadInfo(
                appId,
                appVersionKey.orDefault(appInfo.appVersion ?: ""),
                if (sequence < 0) appInfo.sequence else sequence,
                appInfo.isGrayVersion,
                frameworkVersionKey.orDefault(appInfo.frameworkVersion ?: ""),
                groupIdKey.orDefault(appInfo.groupId ?: ""),
                apiServerKey.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                startTime,
                eventId,
                launchDuration,
                page,
                isReportEveryTime
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Nothing? admits only null, so the result carries no outcome.
        return null
    }

}
