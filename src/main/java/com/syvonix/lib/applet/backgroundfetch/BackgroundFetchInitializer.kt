/*
 * Fetches data from an applet's configured background-fetch URL over HTTP, either once at launch
 * ("pre") or on a repeating schedule ("periodic"), and passes the result to the applet's
 * JavaScript service. Both paths go through executeFetchData, which adds appid, token, timestamp
 * and, for pre-fetches, the start parameters to the URL. requestFetchData then queues the request,
 * stores the body in a BackgroundFetchCache scoped to server, app and user, and invokes the
 * callback. The pre-fetch callback posts directly to the host's JS bridge, while the periodic task
 * relays through IpcHelper to the call registered for the applet. The cached periodic record's
 * timestamp decides when the next periodic fetch is due.
 */
package com.syvonix.lib.applet.backgroundfetch

import android.app.Application
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.cache.BackgroundFetchCache
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.IpcHelper
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.applyDefaultConfig
import com.syvonix.lib.applet.modules.ext.applyDebugMode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.TaskScheduler
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * @Description: 预拉取数据，定时拉取数据
 */
class BackgroundFetchInitializer {

    /**
     * Built lazily on the first fetch, so isDebugMode is read only once and later config changes
     * do not affect this client.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .applyDebugMode(isDebugMode)
            .applyDefaultConfig()
            .build()
    }

    /**
     * In the applet process the config comes from FinAppEnv; elsewhere from FinAppClient, falling
     * back to false when that config is null.
     */
    private val isDebugMode: Boolean
        get() = if (FinAppEnv.isAppletProcess) FinAppEnv.finAppConfig.isDebugMode else
            FinAppClient.finAppConfig?.isDebugMode ?: false

    /**
     * Does nothing unless preFetchUrl is an http or https URL, so null, empty or other-scheme URLs
     * are skipped silently and the callback is never called.
     */
    private fun executeFetchData(
        preFetchUrl: String?,
        fetchType: String,
        apiServer: String,
        appId: String,
        userId: String?,
        context: Application,
        finAppInfo: FinAppInfo?,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        FLog.d(
            TAG,
            "executeFetchData: $preFetchUrl ; $fetchType ; $appId ; $apiServer"
        )
        // Any exception from the cache lookup or URL building is logged and swallowed, and the
        // callback is not invoked.
        try {
            if (URLUtil.isNetworkUrl(preFetchUrl)) {
                val databaseHelper = DomainCrtDatabase.getInstance(context, false)
                val cache = databaseHelper.getCache(apiServer, appId, userId)
                // The token is read from the same per-server/app/user cache that fetch results are
                // stored in, and is appended only when it is non-empty.
                val token = cache.get("token")?.token

                val updateUrlBuilder = HttpUrl.parse(preFetchUrl!!)?.newBuilder()
                updateUrlBuilder?.addQueryParameter("appid", appId)
                if (!token.isNullOrEmpty()) {
                    updateUrlBuilder?.addQueryParameter("token", token)
                }
                // Epoch milliseconds are added on every request, so two fetches of the same URL
                // differ in this parameter.
                updateUrlBuilder?.addQueryParameter("timestamp", System.currentTimeMillis().toString())
                // Start parameters exist only for launch fetches; the periodic path passes a null
                // finAppInfo, so it would add nothing here anyway.
                if (fetchType == PRE_FETCH_TYPE) {
                    val pageURL = finAppInfo?.startParams?.pageURL
                    val launchParams = finAppInfo?.startParams?.launchParams
                    val scene = finAppInfo?.startParams?.scene
                    val appVersion = finAppInfo?.appVersion

                    if (!pageURL.isNullOrEmpty()) {
                        updateUrlBuilder?.addQueryParameter("path", pageURL)
                    }
                    if (!launchParams.isNullOrEmpty()) {
                        updateUrlBuilder?.addQueryParameter("query", launchParams)
                    }
                    if (!scene.isNullOrEmpty()) {
                        updateUrlBuilder?.addQueryParameter("scene", scene)
                    }
                    if (!appVersion.isNullOrEmpty()) {
                        updateUrlBuilder?.addQueryParameter("customMiniprogramVersion", appVersion)
                    }
                }
                requestFetchData(
                    updateUrlBuilder?.build().toString(),
                    fetchType,
                    cache,
                    callback
                )
            }
        } catch (e: Exception) {
            FLog.e(TAG, "executeGetPreFetchData: ", e)
        }
    }

    /**
     * Runs a one-off fetch for the launching applet and forwards the result to its JS service
     * through the host.
     */
    fun executePreFetch(host: Host) {
        val activity = host.activity
        val finAppInfo = host.finAppInfo
        val preFetchUrl = finAppInfo.preFetchUrl
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val appId = finAppInfo.appId
        val userId = host.finAppConfig.userId
        FLog.d(
            TAG,
            "executeGetPreFetchData: apiUrl: $apiServer ; appId: $appId ; userId: $userId"
        )
        executeFetchData(
            preFetchUrl,
            PRE_FETCH_TYPE,
            apiServer,
            appId,
            userId,
            activity.application,
            finAppInfo,
            object : FinSimpleCallback<BackgroundFetchData>() {
                // The response arrives asynchronously, so the activity may already be gone by the
                // time this runs.
                override fun onSuccess(data: BackgroundFetchData) {
                    super.onSuccess(data)
                    // Skips delivery to a finishing or destroyed activity, but requestFetchData
                    // has already cached the data by this point.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val startParams = finAppInfo.startParams
                        val jsonObject = JSONObject()
                            .put("fetchType", data.fetchType)
                            .put("fetchedData", data.fetchedData)
                            .put("timeStamp", data.timeStamp)
                            .put("path", startParams?.pageURL)
                            .put("query", startParams?.launchParams)
                            .put("scene", startParams?.scene)
                        host.sendToServiceJSBridge(
                            "onBackgroundFetchData",
                            jsonObject.toString(), 0
                        )
                    }
                }
            }
        )
    }

    /**
     * periodicFetchInterval is in hours, and zero disables periodic fetching entirely.
     */
    fun schedulePeriodicFetch(periodicFetchInterval: Int, context: Application) {
        if (periodicFetchInterval == 0) {
            return
        }
        // Runs every 10 minutes, starting immediately
        TaskScheduler.schedule({ tick, _ ->
            val usedApplets = getLatestUsedApplets(context)
            FLog.d(
                TAG,
                "executeGetPeriodicFetchDataTask: $tick ; usedApplets = ${usedApplets.size}"
            )
            usedApplets.forEach {
                val preFetchUrl = it.backgroundFetchUrl
                // Only applets with an http or https background-fetch URL are considered, and each
                // is then checked against its own last periodic fetch time.
                if (URLUtil.isNetworkUrl(preFetchUrl)) {
                    val apiUrl = it.apiUrl
                    val appId = it.id
                    // Unlike the pre-fetch path, the user id comes from the client-side config,
                    // which may be null.
                    val userId = FinAppClient.finAppConfig?.userId
                    if (canGetPeriodicFetchData(it, context, periodicFetchInterval)) {
                        FLog.d(
                            TAG,
                            "executeGetPeriodicFetchDataTask: apiUrl: $apiUrl ; appId: $appId ; userId: $userId"
                        )
                        executeFetchData(
                            preFetchUrl,
                            PERIODIC_FETCH_TYPE,
                            apiUrl,
                            appId,
                            userId,
                            context,
                            null,
                            object : FinSimpleCallback<BackgroundFetchData>() {
                                override fun onSuccess(data: BackgroundFetchData) {
                                    super.onSuccess(data)
                                    // A null call means no IPC endpoint is registered for appId,
                                    // so the fetched data is only kept in the cache.
                                    val ipcCall = IpcRegistry.instance.findByAppId(appId)
                                    if (ipcCall != null) {
                                        val appletInfo = FinAppClient.appletApiManager.getAppletInfoFromRunning(appId)
                                        val jsonObject = JSONObject()
                                            .put("fetchType", data.fetchType)
                                            .put("fetchedData", data.fetchedData)
                                            .put("timeStamp", data.timeStamp)
                                            .put("path", appletInfo?.startParams?.pageURL)
                                            .put("query", appletInfo?.startParams?.launchParams)
                                            .put("scene", appletInfo?.startParams?.scene)
                                        IpcHelper.instance.callApi(
                                            ipcCall,
                                            "onBackgroundFetchData",
                                            jsonObject.toString(), 0, object : ApiCallback.Stub() {
                                                override fun onSuccess(result: String?) {
                                                }

                                                override fun onError(code: Int, message: String?) {
                                                }

                                                override fun onCancel() {
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }, 0L, 600000L)
    }

    /**
     * @return Boolean 是否可以预拉取数据
     */
    private fun canGetPeriodicFetchData(
        it: FinApplet,
        context: Application,
        periodicFetchInterval: Int
    ): Boolean {
        val apiUrl = it.apiUrl
        val appId = it.id
        val userId = FinAppClient.finAppConfig?.userId
        val databaseHelper = DomainCrtDatabase.getInstance(context, false)
        val cache = databaseHelper.getCache(apiUrl, appId, userId)
        val periodicData = cache.get(PERIODIC_FETCH_TYPE)
        FLog.d(
            TAG,
            "canGetPeriodicFetchData periodicData = ${gSon.toJson(periodicData)}"
        )
        // The first time an applet is seen, this stores a bare periodic record and returns false,
        // so no fetch happens on that tick; later ticks measure time from the stored record's
        // timeStamp.
        if (periodicData == null) {
            cache.save(BackgroundFetchData(PERIODIC_FETCH_TYPE))
        } else {
            // For example, with an interval of 2 the threshold is 2*60*60*1000 = 7,200,000 ms; a
            // record fetched 3 hours ago gives 10,800,000, which passes, so a fetch happens.
            val time = (System.currentTimeMillis() - periodicData.timeStamp)
            (time >= (periodicFetchInterval * 60L * 60 * 1000)).let {
                return it
            }
        }
        return false
    }

    private fun requestFetchData(
        apiUrl: String,
        fetchType: String,
        cache: BackgroundFetchCache,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        // The request uses OkHttp's default method with no body.
        val request = Request.Builder()
            .url(apiUrl)
            .build()
        // The call is asynchronous, so both callbacks run on an OkHttp thread, not the caller's.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(TAG, "requestFetchData onFailure: ", e)
                // Network and IO failures are reported with the fixed code 9000 and the exception
                // message, or an empty string when there is none.
                callback?.onError(9000, e.message.orEmpty())
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is captured here before logging and
                // caching.
                val body = response.body()?.string()
                FLog.d(
                    TAG,
                    "requestFetchData onResponse: $body"
                )
                // When this response check fails, nothing is cached and neither callback method
                // runs, so the caller gets no error.
                if (response.isSuccessful()) {
                    val fetchData = BackgroundFetchData(fetchType, body)
                    // The record is cached before the callback runs, so the periodic timestamp
                    // moves forward even when delivery is later skipped.
                    cache.save(fetchData)
                    callback?.onSuccess(fetchData)
                }
            }
        })
    }

    /**
     * Returns one FinApplet per appId, or an empty list when the database returns no applet list.
     */
    private fun getLatestUsedApplets(context: Application): List<FinApplet> {
        val databaseHelper = DomainCrtDatabase.getInstance(context, false)
        val appletDao = databaseHelper.appletCache.getAll() ?: return emptyList()
        // Several stored records can share an id; for example, two records with id "a" and
        // timeLastUsed values 5 and 9 give the one with 9.
        val groupByAppId = appletDao.groupBy { it.id }
        val usedApplets = ArrayList<FinApplet>()
        for ((k, v) in groupByAppId) {
            if (v.size == 1) {
                usedApplets.add(v[0])
            } else {
                val usedApplet = v.maxByOrNull {
                    it.timeLastUsed
                }
                if (usedApplet != null) {
                    usedApplets.add(usedApplet)
                } else {
                    usedApplets.add(v[0])
                }

            }
        }
        return usedApplets
    }

    companion object {

        private const val TAG = "BackgroundFetchInitializer"
        /**
         * These strings serve both as the fetchType sent to the JS side and as the key for the
         * periodic record read from the cache.
         */
        private const val PERIODIC_FETCH_TYPE = "periodic"
        private const val PRE_FETCH_TYPE = "pre"
    }
}
