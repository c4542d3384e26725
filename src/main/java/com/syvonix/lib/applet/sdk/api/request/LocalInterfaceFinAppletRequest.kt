/*
 * Describes a request to start an applet through a local interface server. apiServer and appId are
 * fixed at construction, while debug info, extra data, start params and applet type are set with
 * chainable setters. toFinAppInfo copies these values onto the FinAppInfo built by the base class.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.DebugInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

class LocalInterfaceFinAppletRequest(
    private val apiServer: String,
    private val appId: String
) : IFinAppletRequest() {

    private var debugInfo: DebugInfo? = null
    private var extraData: Map<String, Any>? = null
    private var startParams: FinAppInfo.StartParams? = null
    /**
     * Defaults to RELEASE, so toFinAppInfo always writes an applet type even if setAppType is
     * never called.
     */
    private var appType: FinAppletType = FinAppletType.RELEASE

    override val type: Type = Type.LOCAL_INTERFACE

    fun getDebugInfo(): DebugInfo? {
        return debugInfo
    }

    fun getExtraData(): Map<String, Any>? {
        return extraData
    }

    fun getStartParams(): FinAppInfo.StartParams? {
        return startParams
    }

    fun getAppType(): FinAppletType {
        return appType
    }

    fun setAppType(appType: FinAppletType): LocalInterfaceFinAppletRequest {
        this.appType = appType
        return this
    }

    fun setDebugInfo(debugInfo: DebugInfo): LocalInterfaceFinAppletRequest {
        this.debugInfo = debugInfo
        return this
    }

    fun setExtraData(extraData: Map<String, Any>?): LocalInterfaceFinAppletRequest {
        this.extraData = extraData
        return this
    }

    /**
     * Sets forceUpdate, which is declared in IFinAppletRequest; this class's own toFinAppInfo does
     * not read it.
     */
    fun setForceUpdate(forceUpdate: Boolean): LocalInterfaceFinAppletRequest {
        this.forceUpdate = forceUpdate
        return this
    }

    fun setStartParams(params: FinAppInfo.StartParams?): LocalInterfaceFinAppletRequest {
        this.startParams = params
        return this
    }

    fun getAppId(): String {
        return appId
    }

    fun getApiServer(): String {
        return apiServer
    }

    /**
     * Starts from the base class's FinAppInfo and sets this request's values on it. The request
     * type is stored as the enum name, e.g. LOCAL_INTERFACE, and the applet type as its value
     * field. apiServer is not written here.
     */
    internal override fun toFinAppInfo(): FinAppInfo {
        val finAppInfo = super.toFinAppInfo()
        finAppInfo.setAppId(appId)
        finAppInfo.setRequestType(type.name)
        finAppInfo.setAppType(appType.value)
        finAppInfo.setStartParams(startParams)
        finAppInfo.setExtraData(extraData)
        finAppInfo.setDebugInfo(debugInfo)
        return finAppInfo
    }
}
