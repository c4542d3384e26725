package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts an applet from files on the device: the applet zip of [applet] on the framework zip at
 * [frameworkPath] (or the cached local framework), checked against the store at [apiServer] (none:
 * the default store). Needs an SDK key that allows offline use.
 */
class LocalFinAppletRequest(
    val appId: String,
    val appVersion: String,
    val applet: Applet?,
    val frameworkPath: String?,
    val apiServer: String? = null
) : IFinAppletRequest() {

    /**
     * The applet zip: its path, its password, and whether an applet already unzipped for this
     * version may be used instead.
     */
    class Applet(
        val appletPath: String?,
        val appletPassword: String?,
        val appletUseCache: Boolean
    )

    override val type: Type = Type.LOCAL

    /**
     * The APIs the applet may call; null allows all.
     */
    var appApiWhiteList: List<String>? = null
        private set
    var frameworkUseCache: Boolean = false
        private set
    private var startParams: FinAppInfo.StartParams? = null

    fun setAppApiWhiteList(appApiWhiteList: List<String>?): LocalFinAppletRequest {
        this.appApiWhiteList = appApiWhiteList
        return this
    }

    fun setFrameworkUseCache(frameworkUseCache: Boolean): LocalFinAppletRequest {
        this.frameworkUseCache = frameworkUseCache
        return this
    }

    fun setStartParams(params: FinAppInfo.StartParams?): LocalFinAppletRequest {
        this.startParams = params
        return this
    }

    /**
     * Local applets run on the local framework, version "0.0.0".
     */
    internal override fun toFinAppInfo(): FinAppInfo {
        val info = super.toFinAppInfo()
        info.appId = appId
        info.appVersion = appVersion
        info.sequence = -1
        info.frameworkVersion = LOCAL_FRAMEWORK_VERSION
        info.startParams = startParams
        return info
    }

    companion object {
        internal const val LOCAL_FRAMEWORK_VERSION = "0.0.0"
    }
}
