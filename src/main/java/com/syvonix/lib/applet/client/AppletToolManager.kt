/*
 * Handles host tool calls for one applet. For addConsoleLog, it finds the applet's IPC entry,
 * builds a small JSON message and forwards it over IPC, then maps the three IPC outcomes onto the
 * caller's optional callback. For reportEvent, it looks up the stored release info and hands off
 * to reportInternalEvent, which stamps the event name into the data and writes one recorder row
 * with the applet's version fields.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.IpcHelper
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.sdk.api.IAppletToolManager
import org.json.JSONObject

/**
 * The applet tools of [FinAppClient.appletToolManager]: events reported for an applet go to the
 * event recorder; console logs go to the running applet's console.
 */
internal class AppletToolManager : IAppletToolManager {

    override fun addConsoleLog(
        logMsg: String,
        logLevel: IAppletToolManager.LogLevel,
        appletId: String,
        callback: FinSimpleCallback<String>?
    ) {
        // The applet needs a live IPC entry. Without one, the call fails with -1 before any
        // message is built.
        val ipcCall = IpcRegistry.instance.findByAppId(appletId)
        if (ipcCall == null) {
            callback?.onError(ERROR_APPLET_NOT_RUNNING, "applet $appletId is not running")
            return
        }
        // logLevel is sent as the enum constant's name in lower case.
        val params = JSONObject()
            .put("logMsg", logMsg)
            .put("logLevel", logLevel.name.lowercase())
        // The answer comes back later through the stub. When callback is null, every outcome is
        // dropped.
        IpcHelper.instance.callApi(ipcCall, "addConsoleLog", params.toString(), 0, object : ApiCallback.Stub() {
            override fun onSuccess(result: String?) {
                callback?.onSuccess(result)
            }

            override fun onError(code: Int, message: String?) {
                callback?.onError(code, message)
            }

            // A cancelled IPC call is reported with the same -1 code as an applet that is not
            // running, and the message "cancel".
            override fun onCancel() {
                callback?.onError(ERROR_APPLET_NOT_RUNNING, "cancel")
            }
        })
    }

    /**
     * Needs the stored info of the applet; false when there is none.
     */
    override fun reportEvent(appletId: String, eventId: String, data: JSONObject): Boolean {
        // Only release-type info is looked up, so an applet known only as another type returns
        // false here.
        val appInfo = FinAppClient.appletApiManager.getAppletInfo(appletId) ?: return false
        return reportInternalEvent(appletId, eventId, data, appInfo)
    }

    /**
     * Records the event with the applet's data; the event id goes into the data as event_name.
     */
    override fun reportInternalEvent(appletId: String, eventId: String, data: JSONObject, appInfo: FinAppInfo): Boolean {
        // A blank id, whether empty or whitespace only, records nothing.
        if (eventId.isBlank()) {
            return false
        }
        // This writes into the caller's JSONObject and overwrites any existing event_name key.
        data.put("event_name", eventId)
        // Null version, framework, group and server strings become empty. The timestamp is the
        // time of recording.
        eventRecorder.insertEventWithSource(
            appletId,
            appInfo.appVersion.orEmpty(),
            appInfo.sequence,
            appInfo.isGrayVersion,
            appInfo.frameworkVersion.orEmpty(),
            appInfo.groupId.orEmpty(),
            appInfo.finStoreConfig?.apiServer.orEmpty(),
            System.currentTimeMillis(),
            data.toString(),
            appInfo.from
        )
        return true
    }

    companion object {
        private const val ERROR_APPLET_NOT_RUNNING = -1
    }
}
