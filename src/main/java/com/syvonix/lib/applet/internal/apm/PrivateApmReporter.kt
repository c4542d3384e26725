/*
 * Sends one report per store that names an APM server, at most once a day. checkAndReport reads
 * the last successful report time from a persisted value keyed by the store's API server. It
 * builds the report from the device, the app and the SDK configuration, then sends it
 * asynchronously. Only a response that the server marks ok moves that time forward, so a failed
 * send is tried again on the next check.
 */
package com.syvonix.lib.applet.internal.apm

import android.app.Application
import com.google.gson.JsonObject
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.common.DeviceIdManager
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.utils.PersistentLong
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

/**
 * The private APM report of a store that has an APM server: this device and SDK setup, sent at
 * most once a day per store (a failed send is tried again on the next check).
 */
internal class PrivateApmReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) {

    /**
     * The store configuration is read once, when the reporter is built; both the storage key and
     * the request use it.
     */
    private val finStoreConfig = finStore.finStoreConfig

    /**
     * The key includes the API server, so two stores keep separate times. The default of 0 makes
     * the first check on a device send a report.
     */
    private var lastReportTime: Long by PersistentLong(
        application,
        "${finStoreConfig.apiServer}_lastPrivateApmReportTime",
        0L
    )

    fun checkAndReport() {
        // With no APM server nothing is sent and the stored time stays as it is.
        if (finStoreConfig.apmServer.isNullOrBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        // Example: a report saved at time T is skipped at T plus 23 hours and sent again at T plus
        // 25 hours.
        if (now - lastReportTime < TimeUnit.DAYS.toMillis(1)) {
            return
        }
        val report = JsonObject().apply {
            addProperty("deviceId", DeviceIdManager(application).getDeviceId())
            addProperty("platform", "android")
            addProperty("systemVersion", getAndroidSystemVersion())
            addProperty("bundleId", application.packageName)
            addProperty("sdkKey", finStoreConfig.sdkKey)
            addProperty("userId", finAppConfig.userId)
            // This is the same now that is stored on success, so the stored time is the time of
            // the check, not the time of the response.
            addProperty("timestamp", now)
        }
        // The whole store configuration travels with the report as JSON text.
        RequestServices.getAppScope().reportPrivateApm(gSon.toJson(finStoreConfig), report)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    // A failed HTTP status and an ok status whose body is not ok are both treated
                    // as failures.
                    if (response.isSuccessful && response.body()?.isOk() == true) {
                        lastReportTime = now
                    } else {
                        FLog.w(TAG, "private apm report failed: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    // A network failure is only logged; the stored time stays, so the next check
                    // sends again.
                    FLog.w(TAG, "private apm report failed: ${t.message}")
                }
            })
    }

    private companion object {
        const val TAG = "PrivateApmReporter"
    }
}
