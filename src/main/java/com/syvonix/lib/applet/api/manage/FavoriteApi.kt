/*
 * Exposes two favorites calls to the script side, both delegating to the lazily created
 * FavoriteManager instance. Listing passes optional paging values and serializes the returned info
 * with Gson into the data field of an apiOk result. It fails when the info is null or the manager
 * reports an error. Deleting hands the appId to the manager with a FavoriteDeleteCallback, which
 * turns the manager's outcome into apiOk or apiFail.
 */
package com.syvonix.lib.applet.api.manage

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.favorite.FavoriteManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon

import org.json.JSONObject

internal class FavoriteApi(private val host: Host) : BaseApi(host.activity) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "favoriteAppletGetList" -> getFavoriteAppletList(event, param, callback)
            "favoriteAppletDelete" -> deleteFavoriteApplet(event, param, callback)
        }
    }

    private fun getFavoriteAppletList(event: String, param: JSONObject, callback: ICallback) {
        // has() is checked so an absent key passes null to the manager instead of optInt's default
        // of 0.
        val pageNo = if (param.has(PAGE_NO)) param.optInt(PAGE_NO) else null
        val pageSize = if (param.has(PAGE_SIZE)) param.optInt(PAGE_SIZE) else null

        FavoriteManager.instance
                .getFavoriteList(host, pageNo, pageSize, {
                    it?.also { info ->
                        val json = apiOk(event)
                        // The info is round-tripped from Gson into org.json so it is nested as an
                        // object rather than as a string.
                        json.put("data", JSONObject(gSon.toJson(info)))
                        callback.onSuccess(json)
                    } ?: callback.onFail(apiFail(event))
                }, {
                    callback.onFail(apiFail(event))
                })
    }

    private fun deleteFavoriteApplet(event: String, param: JSONObject, callback: ICallback) {
        // A missing appId becomes an empty string, which is still passed to the manager.
        val appId = param.optString("appId")
        FavoriteManager.instance.removeFavorite(host, FavoriteDeleteCallback(callback, event), appId)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "favoriteAppletGetList",
            "favoriteAppletDelete"
        )
    }

    companion object {
        private const val PAGE_NO = "pageNo"
        private const val PAGE_SIZE = "pageSize"
    }
}
