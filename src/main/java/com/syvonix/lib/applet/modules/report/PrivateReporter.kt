package com.syvonix.lib.applet.modules.report

import android.app.Application
import com.google.gson.JsonParser
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.mainEventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.google.gson.JsonArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uploads the applet events recorded for one store to its API server. Registered with the
 * main-process event recorder, which stores the events (the applet process forwards its own
 * there), it sends each new event of its store; an event that can't be sent is kept by the
 * recorder, and the kept ones are sent again before the next new event (and when it starts).
 */
internal class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) : EventRecorder.RecordCallback {

    private val apiServer: String
        get() = finStore.finStoreConfig.apiServer

    private val resending = AtomicBoolean(false)

    /** Registers with the event recorder and sends what was kept from before. */
    fun start() {
        mainEventRecorder.insertMarked(this)
        resendKept { }
    }

    override fun acceptsReport(event: ReportEvent): Boolean = event.apiUrl == apiServer

    /** Sends the kept events first; the new event goes on in any case. */
    override fun handleReportWithRetry(event: ReportEvent, callback: (Boolean) -> Unit) {
        resendKept { callback(true) }
    }

    override fun handleReportAsync(event: ReportEvent, callback: (Boolean) -> Unit) {
        send(listOf(event), callback)
    }

    override fun onReport(event: ReportEvent) {
        FLog.d(TAG, "event kept for a later upload: ${event.id}")
    }

    private fun resendKept(onDone: () -> Unit) {
        if (!resending.compareAndSet(false, true)) {
            onDone()
            return
        }
        val kept = mainEventRecorder.queryEvents(apiServer, MAX_EVENTS_PER_UPLOAD)
        if (kept.isNullOrEmpty()) {
            resending.set(false)
            onDone()
            return
        }
        send(kept) { success ->
            if (success) {
                val cache = DomainCrtDatabase.getInstance(application).getReportEventCache(apiServer)
                kept.forEach { cache.remove(it.id) }
            }
            resending.set(false)
            onDone()
        }
    }

    private fun send(events: List<ReportEvent>, callback: (Boolean) -> Unit) {
        val body = JsonArray().apply {
            events.forEach { add(JsonParser.parseString(it.content)) }
        }
        RequestServices.getAppScope()
            .reportEvents(gSon.toJson(finStore.finStoreConfig), body)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    callback(response.isSuccessful && response.body()?.isOk() == true)
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    FLog.w(TAG, "upload events failed: ${t.message}")
                    callback(false)
                }
            })
    }

    private companion object {
        const val TAG = "PrivateReporter"
        const val MAX_EVENTS_PER_UPLOAD = 50
    }
}
