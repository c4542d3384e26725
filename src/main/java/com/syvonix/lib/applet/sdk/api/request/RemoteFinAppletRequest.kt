package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts an applet served by the store at [apiServer]. With both offline paths set, the
 * framework and applet zips are installed first and the start goes on from them.
 */
class RemoteFinAppletRequest(val apiServer: String, val appId: String) : IFinAppletRequest() {

    override val type: Type = Type.REMOTE

    var sequence: Int? = null
        private set
    var offlineLibraryPath: String? = null
        private set
    var offlineAppletPath: String? = null
        private set
    private var startParams: FinAppInfo.StartParams? = null

    fun setSequence(sequence: Int?): RemoteFinAppletRequest {
        this.sequence = sequence
        return this
    }

    fun setStartParams(params: FinAppInfo.StartParams?): RemoteFinAppletRequest {
        this.startParams = params
        return this
    }

    fun setOfflineParams(offlineLibraryPath: String, offlineAppletPath: String): RemoteFinAppletRequest {
        this.offlineLibraryPath = offlineLibraryPath
        this.offlineAppletPath = offlineAppletPath
        return this
    }

    /**
     * A given sequence opens that review version; without one the release version opens.
     */
    internal override fun toFinAppInfo(): FinAppInfo {
        val info = super.toFinAppInfo()
        info.appId = appId
        info.sequence = sequence ?: -1
        info.appType = if (sequence == null || sequence!! < 0) "release" else "review"
        info.startParams = startParams
        return info
    }
}
