package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A request to start an applet, handed to the applet API manager's startApplet. Each kind of
 * source (store, local files, local interface, QR code, encrypted info) is a subclass; the
 * launch options shared by all of them live here.
 */
abstract class IFinAppletRequest {

    enum class Type { REMOTE, LOCAL, LOCAL_INTERFACE, QRCODE, DECRYPT }

    /**
     * When a running applet is started again with start params, whether it relaunches.
     */
    enum class ReLaunchMode { PARAMS_EXIST, ONLY_PARAMS_DIFF, ALWAYS, NEVER }

    abstract val type: Type

    protected var forceUpdate: Boolean = false

    private var singleTask = false
    private var singleProcess = false
    private var multiSameApplet = false
    private var hideCloseButton = false

    val isSingleTask: Boolean get() = singleTask
    val isSingleProcess: Boolean get() = singleProcess
    val enableMultiSameApplet: Boolean get() = multiSameApplet
    val isHideMiniProgramCloseButton: Boolean get() = hideCloseButton
    var enableMultiComponent: Boolean = false
    var from: Int = 0
    /** The applet that opened this one (navigateToMiniProgram); it can navigate back to it. */
    var fromAppId: String? = null

    fun setSingleTask(singleTask: Boolean): IFinAppletRequest {
        this.singleTask = singleTask
        return this
    }

    fun setSingleProcess(singleProcess: Boolean): IFinAppletRequest {
        this.singleProcess = singleProcess
        return this
    }

    fun setEnableMultiSameApplet(enable: Boolean): IFinAppletRequest {
        this.multiSameApplet = enable
        return this
    }

    fun setHideMiniProgramCloseButton(hide: Boolean): IFinAppletRequest {
        this.hideCloseButton = hide
        return this
    }

    internal open fun toFinAppInfo(): FinAppInfo {
        val info = FinAppInfo()
        info.from = from
        info.isForceUpdate = forceUpdate
        info.requestType = type.name
        info.fromAppId = fromAppId
        return info
    }

    companion object {
        @JvmStatic
        fun fromAppId(apiServer: String, appId: String): RemoteFinAppletRequest =
            RemoteFinAppletRequest(apiServer, appId)

        @JvmStatic
        fun fromLocalInterface(apiServer: String?, appId: String): LocalInterfaceFinAppletRequest =
            LocalInterfaceFinAppletRequest(apiServer.orEmpty(), appId)
    }
}
