/*
 * Wraps one event-save call as a function of the IPC server. Every argument is captured when the
 * action is built, but the FinAppInfo fields are read only when invoke runs.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.modules.ext.joinValue


/**
 * 通过 IPC 保存事件；sequence 小于 0 时取小程序信息中的值，失败只打印异常。
 */
internal class EventSaveAction(
    private val appId: String,
    private val appInfo: FinAppInfo,
    versionValue: String,
    private val versionKey: String,
    private val sequence: Int,
    private val frameworkVersionKey: String,
    private val groupIdKey: String,
    private val apiServerKey: String,
    private val start: Long,
    private val event: String,
    private val value: Int
) : Function1<IAppAidlServer, Void?> {
    override fun invoke(server: IAppAidlServer): Void? {
        try {
            // A null app version, framework version, group id or API server becomes an empty
            // string before joinValue. A sequence of -1 falls back to appInfo.sequence, while 0 is
            // passed through unchanged.
            server.saveEvent(
                    appId,
                    versionKey joinValue (appInfo.appVersion ?: ""),
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersionKey joinValue (appInfo.frameworkVersion ?: ""),
                    groupIdKey joinValue (appInfo.groupId ?: ""),
                    apiServerKey joinValue (appInfo.finStoreConfig?.apiServer ?: ""),
                    start,
                    event,
                    value
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null is the only value Void? can hold, and it is returned whether or not the call threw.
        return null
    }
}
