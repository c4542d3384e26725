/*
 * Saves and reads background-fetch records for the running applet. Each method first resolves a
 * cache from the DomainCrtDatabase singleton using the current api server, app id and user id,
 * then stores or looks up a BackgroundFetchData by its fetch type. The token is written and read
 * under the type "token". Fetched data is read under "periodic" or "pre" and returned together
 * with the applet's launch details.
 */
package com.syvonix.lib.applet.api.download

import android.app.Application
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.BackgroundFetchCache
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class BackgroundFetchHandler(private val application: Application, private val host: Host) {

    companion object {
        private const val TAG = "BackgroundFetchHandler"
    }

    /**
     * No cache is kept in a field; the three identifiers are read from the host on every call.
     */
    private fun getBackgroundFetchStore(): BackgroundFetchCache {
        val apiUrl = host.finAppInfo.finStoreConfig.apiServer
        val appId = host.appConfig.appId
        val userId = host.finAppConfig.userId
        FLog.d(TAG, "getBackgroundFetchStore: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        val storeManager = getStoreManager()
        return storeManager.getCache(apiUrl, appId, userId)
    }

    private fun getStoreManager(): DomainCrtDatabase {
        return DomainCrtDatabase.getInstance(application)
    }

    fun setBackgroundFetchToken(event: String, param: JSONObject, callback: ICallback) {
        // optString returns an empty string when the key is absent, so a missing token fails the
        // same way as an empty one.
        val token = param.optString("token")
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token is invalid"))
            return
        }
        val backgroundFetchData = BackgroundFetchData(fetchType = "token", token = token)
        getBackgroundFetchStore().save(backgroundFetchData)
        callback.onSuccess(null)
    }

    fun getBackgroundFetchToken(event: String, param: JSONObject, callback: ICallback) {
        // The param argument is unused here; a missing record and a record with an empty token
        // both fail.
        val backgroundFetchData = getBackgroundFetchStore().get("token")
        val token = backgroundFetchData?.token
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token not found"))
        } else {
            val ok = apiOk(event)
            ok.put("token", backgroundFetchData?.token)
            callback.onSuccess(ok)
        }
    }

    fun getBackgroundFetchData(event: String, param: JSONObject, callback: ICallback) {
        val fetchType = param.optString("fetchType")
        if (fetchType != "periodic" && fetchType != "pre") {
            callback.onFail(apiFail(event, "invalid fetchType"))
            return
        }
        val backgroundFetchData = getBackgroundFetchStore().get(fetchType)
        val fetchedData = backgroundFetchData?.fetchedData
        if (fetchedData.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "data not found"))
        } else {
            val ok = apiOk(event)
            // With org.json, putting a null value removes the key, so path, query and scene are
            // left out of the reply when there are no start params.
            val state = host.finContext
            val startParams = state.startParams
            ok.put("fetchedData", backgroundFetchData?.fetchedData)
            ok.put("timeStamp", backgroundFetchData?.timeStamp)
            ok.put("path", startParams?.pageURL)
            ok.put("query", startParams?.launchParams)
            ok.put("scene", startParams?.scene)
            callback.onSuccess(ok)
        }
    }

}
