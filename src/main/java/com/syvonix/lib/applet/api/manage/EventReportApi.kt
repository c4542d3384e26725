/*
 * Routes three script-side reporting calls to recorders. Error monitor events and custom events go
 * through eventRecorder, together with app metadata taken from host.finAppInfo and host.appConfig.
 * Internal events are tagged with a start type and forwarded to FinAppClient.appletToolManager.
 * Each path first rejects an empty param or a blank identifier by calling callback.onFail() and
 * returning. Timestamps of zero or below are replaced with the current time. For offline web apps,
 * internal events also update the AppHost's webViewManager before forwarding.
 */
package com.syvonix.lib.applet.api.manage

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.modules.ext.removeQuery

import org.json.JSONObject

internal class EventReportApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Dispatches on the event name; these names match those returned by apis(), so the two lists
     * must be changed together.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> reportJsError(param, callback)
            "reportEvent" -> reportCustomEvent(param, callback)
            "reportInternalEvent" -> dispatchInternalEvent(param, callback)
        }
    }

    /**
     * Handles reportApmMonitor: only an eventType equal to EVENT_TYPE_ERROR records anything, and
     * other non-blank types are ignored.
     */
    private fun reportJsError(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val eventType = param.optString(PARAM_EVENT_TYPE)
        if (eventType.isBlank()) {
            callback.onFail()
            return
        }
        when (eventType) {
            EVENT_TYPE_ERROR -> {
                val eventName = param.optString(PARAM_EVENT_NAME)
                if (eventName.isBlank()) {
                    callback.onFail()
                    return
                }

                // optLong yields 0 when the key is missing or not numeric, so a missing timestamp,
                // like an explicit 0 or a negative value, falls back to now.
                var timestamp = param.optLong(PARAM_EVENT_TIMESTAMP)
                if (timestamp < 1) {
                    timestamp = System.currentTimeMillis()
                }

                // detailParam is null when payload is absent or not an object; then the path and
                // network fields are skipped and an empty string is recorded as the detail.
                val detailParam = param.optJSONObject(PARAM_EVENT_PAYLOAD)
                val appInfo = host.finAppInfo


                // The current page path is stored only after removeQuery and removeHtmlSuffix are
                // applied, and only when the host view and its path are non-null.
                host.pageStack?.currentPage?.pagePath?.let {
                    detailParam?.put(WEB_VIEW_FILED_PATH, removeHtmlSuffix(removeQuery(it)))
                }
                // The network type is lowercased, and "none" is written when NetworkStatusUtils
                // returns null.
                detailParam?.put(WEB_VIEW_FILED_NET_NAME,
                        NetworkStatusUtils.getNetworkType(context)?.lowercase()
                                ?: "none")

                // Null metadata strings become empty strings; appInfo.appVersion is passed as
                // appType and sequence as appVersion.
                eventRecorder.insertEventNamed(appId = appInfo.appId ?: "",
                        appType = appInfo.appVersion ?: "",
                        appVersion = appInfo.sequence,
                        isTrial = appInfo.isGrayVersion,
                        sdkVersion = appInfo.frameworkVersion ?: "",
                        clientGroupId = appInfo.groupId ?: "",
                        appServerHost = host.appConfig.apiServer,
                        event = WEB_VIEW_EVENT_TYPE_ERROR,
                        labelKey = eventName,
                        timestamp = timestamp,
                        detailParam = detailParam?.toString() ?: "",
                        appFrom = appInfo.from
                )
            }
        }
        callback.onSuccess(null)
    }

    /**
     * Handles reportEvent: eventId is copied into the data object under event_name, so the
     * recorder receives it inside detailParam rather than as a separate argument.
     */
    private fun reportCustomEvent(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val eventId = param.optString(PARAM_EVENT_ID)
        if (eventId.isBlank()) {
            callback.onFail()
            return
        }

        // Missing or non-object data starts from an empty object, so detailParam is never null
        // from here on.
        val detailParam = param.optJSONObject(PARAM_EVENT_DATA) ?: JSONObject()
        detailParam.put(WEB_VIEW_EVENT_NAME, eventId)
        // Unlike reportJsError, the timestamp is read from inside data, not from the top-level
        // param; for example, data {timestamp: 0} records the current time.
        var timestamp = detailParam.optLong(WEB_VIEW_FILED_TIMESTAMP)
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }
        val appInfo = host.finAppInfo
        eventRecorder.insertEventWithSource(
                appId = appInfo.appId ?: "",
                appType = appInfo.appVersion ?: "",
                appVersion = appInfo.sequence,
                isTrial = appInfo.isGrayVersion,
                sdkVersion = appInfo.frameworkVersion ?: "",
                clientGroupId = appInfo.groupId ?: "",
                appServerHost = host.appConfig.apiServer,
                timestamp = timestamp,
                detailParam = detailParam.toString(),
                appFrom = appInfo.from)
        callback.onSuccess(null)
    }

    /**
     * Handles reportInternalEvent: the same empty-param and blank-eventId checks apply, then
     * offline-web bookkeeping, then forwarding of the mutated param.
     */
    private fun dispatchInternalEvent(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val eventId = param.optString(PARAM_EVENT_ID)
        if (eventId.isBlank()) {
            callback.onFail()
            return
        }

        val appInfo = host.finAppInfo
        if (appInfo.isOfflineWeb) {
            // This cast requires that offline web apps run under an AppHost; it smart-casts host
            // so the webViewManager calls below compile, and any other Host type throws
            // ClassCastException here.
            host as AppHost
            val pagePath = param.optString(WEB_VIEW_FILED_PAGE_PATH)
            val pageId = param.optString(WEB_VIEW_FILED_PAGE_ID)
            // pagePath is passed to setPageTitle and pageId to setPageUrl, each only when present
            // and non-empty.
            if (pagePath.isNotEmpty()) {
                host.webViewManager?.setPageTitle(pagePath)
            }
            if (pageId.isNotEmpty()) {
                host.webViewManager?.setPageUrl(pageId)
            }
            // Only a page_show event records a new start time on the webViewManager.
            if (eventId == "page_show") {
                host.webViewManager?.setStartTime(System.currentTimeMillis())
            }
        }
        // param is mutated in place, so startType reaches reportInternalEvent along with the
        // caller's fields and replaces any startType the caller sent.
        param.put("startType", if (host.isHotStart()) "hot_start" else "cold_start")
        FinAppClient.appletToolManager.reportInternalEvent(appInfo.appId, eventId, param, appInfo)
        callback.onSuccess(null)
    }

    /**
     * Names this API answers to; they must match the branches in invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "reportApmMonitor",
            "reportEvent",
            "reportInternalEvent"
        )
    }

    /**
     * PARAM_* keys and the pagePath and pageId keys are read from the caller's param; the rest
     * name fields and values written to the recorder.
     */
    companion object {
        private const val WEB_VIEW_FILED_NET_NAME = "net_name"
        private const val WEB_VIEW_FILED_TIMESTAMP = "timestamp"
        private const val WEB_VIEW_FILED_PATH = "path"

        private const val WEB_VIEW_EVENT_TYPE_ERROR = "js_error"
        private const val WEB_VIEW_EVENT_NAME = "event_name"
        private const val WEB_VIEW_FILED_PAGE_PATH = "pagePath"
        private const val WEB_VIEW_FILED_PAGE_ID = "pageId"
        private const val PARAM_EVENT_TYPE = "eventType"
        private const val PARAM_EVENT_NAME = "eventName"
        private const val PARAM_EVENT_PAYLOAD = "payload"
        private const val PARAM_EVENT_TIMESTAMP = "timestamp"
        private const val PARAM_EVENT_ID = "eventId"
        private const val PARAM_EVENT_DATA = "data"
        private const val EVENT_TYPE_ERROR = "ErrorType"
    }
}
