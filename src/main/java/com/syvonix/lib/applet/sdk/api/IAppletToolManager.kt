/*
 * Contract for writing console logs at one of four levels and for reporting events for an applet.
 * The log callback parameter defaults to null.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import org.json.JSONException
import org.json.JSONObject

interface IAppletToolManager {

    fun addConsoleLog(
        logMsg: String,
        logLevel: IAppletToolManager.LogLevel,
        appletId: String,
        callback: FinSimpleCallback<String>? = null
    )

    /**
     * Only reportEvent declares JSONException; both report methods answer synchronously with a
     * Boolean.
     */
    @Throws(JSONException::class)
    fun reportEvent(appletId: String, eventId: String, data: JSONObject): Boolean

    fun reportInternalEvent(appletId: String, eventId: String, data: JSONObject, appInfo: FinAppInfo): Boolean

    enum class LogLevel {
        LOG, WARN, ERROR, INFO
    }
}
