/*
 * Sends one app-launch report through IAppAidlServer.sendAppLaunchInfo. It combines the launch
 * timing fields held here with version, sequence, group and server values resolved against
 * appInfo.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.modules.ext.orDefault

internal class LaunchAppInfoSenderB(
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
    private val appLaunchWay: Int
) :
    (IAppAidlServer) -> Nothing? {

    override fun invoke(it: IAppAidlServer): Nothing? {
        try {
            // A sequence below zero is replaced by appInfo.sequence, so -1 sends appInfo.sequence
            // while 0 is sent as 0. Each key goes through orDefault with appInfo's matching value
            // as the fallback, or an empty string when that value is null.
            it.sendAppLaunchInfo(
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
                appLaunchWay
            )
        } catch (e: Exception) {
            // The failure is only printed, and the caller gets no signal of it.
            e.printStackTrace()
        }
        return null
    }

}
