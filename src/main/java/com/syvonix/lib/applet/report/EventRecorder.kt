/*
 * Turns applet lifecycle, page, share, click, custom and monitoring calls into typed report
 * events, and reads or saves report events kept in per-server caches. Each recording method builds
 * one event model and hands it to recordEvent. recordEvent drops the event when the applet's store
 * is offline, stamps the user token and network name, converts it to a ReportEvent and offers it
 * to the first registered RecordCallback that accepts it. That callback's retry step and then its
 * async step decide the outcome, and an event the async step rejects is cached and passed to the
 * callbacks' onReport. Callbacks must be registered through insertMarked before events are
 * recorded, because with none registered every event is discarded.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCustomEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.ElementClickEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageLoadEvent
import com.syvonix.lib.applet.modules.report.model.PageLoadEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Keeps no event state of its own apart from the callbacks; stored events live in
 * DomainCrtDatabase caches keyed by API server URL.
 */
internal class EventRecorder : IEventRecorder {

    /**
     * mutableSetOf gives a LinkedHashSet, so iteration follows registration order and registering
     * the same instance twice keeps a single entry.
     */
    private val callbacks by lazy {
        mutableSetOf<RecordCallback>()
    }

    /**
     * Looked up again on every access instead of being held; it is null, with a warning logged,
     * while FinAppClient has no application, and the safe calls at each use then turn the
     * operation into a no-op.
     */
    private val storeManager: DomainCrtDatabase?
        get() {
            return FinAppClient.application?.let {
                DomainCrtDatabase.getInstance(it)
            } ?: let {
                FLog.w(TAG, "getStoreManager failed, context is null")
                null
            }
        }

    /**
     * Returns at most count events from the cache for apiServer, in the cache's order: 120 stored
     * with count 50 gives the first 50, and 10 stored gives all 10. Null comes back when there is
     * no store or cache, or when anything throws, including take with a negative count.
     */
    override fun queryEvents(apiServer: String, count: Int): List<ReportEvent>? {
        return try {
            storeManager?.getReportEventCache(apiServer)?.getEvents()?.take(count)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Failures are printed and swallowed, so the caller gets no signal that the batch was not
     * saved.
     */
    override fun insertEvents(apiServer: String, events: List<ReportEvent>) {
        try {
            storeManager?.getReportEventCache(apiServer)?.saveAll(events)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Records an ElementClickEvent with an empty EventPayload, which still receives the network
     * name in addCommonData.
     */
    override fun replaceEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    ) {
        recordEvent(
            ElementClickEvent(
                timestamp,
                appletId,
                appletVersion,
                applet_type,
                realtime,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                source
            )
        )
    }

    /**
     * Records an AppletShowEvent with an empty payload.
     */
    override fun deleteEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    ) {
        recordEvent(
            AppletShowEvent(
                timestamp,
                appletId,
                appletVersion,
                applet_type,
                realtime,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                source
            )
        )
    }

    /**
     * Keeps only markers that also implement RecordCallback; any other EventMarker is ignored
     * without a log.
     */
    override fun <T : ReportEventDao.EventMarker> insertMarked(callback: T) {
        if (callback is RecordCallback) {
            callbacks.add(callback)
        }
    }

    /**
     * Records an AppletHideEvent whose payload carries the path and the duration.
     */
    override fun insertEventWithTimes(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, duration: Long, path: String, source: Int
    ) {
        recordEvent(
            AppletHideEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion, organId, apiUrl,
                AppletHideEventPayload(path, duration), source
            )
        )
    }

    /**
     * Records an AppletLaunchEvent with an empty payload.
     */
    override fun updateEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    ) {
        recordEvent(
            AppletLaunchEvent(
                timestamp,
                appletId,
                appletVersion,
                applet_type,
                realtime,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                source
            )
        )
    }

    /**
     * Records an AppletStartEvent whose payload carries the description, duration, start type and
     * path.
     */
    override fun insertEventFull(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, duration: Long,
        desc: String, timestamp: Long, startType: String, path: String, source: Int
    ) {
        recordEvent(
            AppletStartEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion,
                organId, apiUrl, AppletStartEventPayload(desc, duration, startType, path), source
            )
        )
    }

    /**
     * Records a PageLoadEvent whose payload carries the page id, duration and page path.
     */
    override fun updateEventTimed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        pageId: String, pagePath: String, timestamp: Long, duration: Long, source: Int
    ) {
        recordEvent(
            PageLoadEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion,
                organId, apiUrl, PageLoadEventPayload(pageId, duration, pagePath), source
            )
        )
    }

    /**
     * The description is the only failure detail the payload carries.
     */
    override fun insertEventWithOptions(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, desc: String
        , timestamp: Long, source: Int
    ) {
        // 小程序启动失败上报
        recordEvent(
            AppletStartFailEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion,
                organId, apiUrl, AppletStartFailEventPayload(desc), source
            )
        )
    }

    /**
     * The payload carries the failing URL and the description.
     */
    override fun updateEventDetailed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        url: String, desc: String, timestamp: Long, source: Int
    ) {
        // 访问异常事件
        recordEvent(
            AccessExceptionEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion,
                organId, apiUrl, AccessExceptionEventPayload(url, desc), source
            )
        )
    }

    /**
     * The payload constructor takes totalDuration before duration, the reverse of this method's
     * parameter order.
     */
    override fun insertEventExtended(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long,
        duration: Long, totalDuration: Long, path: String, source: Int
    ) {
        // 小程序关闭事件
        recordEvent(
            AppletCloseEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion,
                organId, apiUrl, AppletCloseEventPayload(totalDuration, duration, path), source
            )
        )
    }

    /**
     * Records an AppletShareEvent with an empty payload.
     */
    override fun insertEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    ) {
        recordEvent(
            AppletShareEvent(
                timestamp,
                appletId,
                appletVersion,
                applet_type,
                realtime,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                source
            )
        )
    }

    /**
     * Records a PageShowEvent with page id and path but no duration.
     */
    override fun insertEventDetailed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        pageId: String, pagePath: String, timestamp: Long, source: Int
    ) {
        recordEvent(
            PageShowEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion,
                organId, apiUrl, PageShowEventPayload(pageId, pagePath), source
            )
        )
    }

    /**
     * Records a PageHideEvent with the same payload fields as a page load.
     */
    override fun insertEventTimed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        pageId: String, pagePath: String, timestamp: Long, duration: Long, source: Int
    ) {
        recordEvent(
            PageHideEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion, organId, apiUrl,
                PageHideEventPayload(pageId, duration, pagePath), source
            )
        )
    }

    /**
     * customData is parsed as a JSON object before recordEvent runs, so a parse failure is thrown
     * to this method's caller instead of being caught by recordEvent's handler.
     */
    override fun insertEventWithSource(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, customData: String, source: Int
    ) {
        recordEvent(
            AppletCustomEvent(
                timestamp, appletId, appletVersion, applet_type, realtime, frameworkVersion, organId, apiUrl
                , EventPayload(), source, gSon.fromJson(customData, JsonObject::class.java)
            )
        )
    }

    /**
     * Records an ApmMonitorEvent whose event type and name are supplied by the caller.
     */
    override fun insertEventNamed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        eventType: String, eventName: String, timestamp: Long, payload: String, source: Int
    ) {
        // As in insertEventWithSource, this parse sits outside recordEvent's try block, so its
        // exceptions reach the caller.
        val customData = gSon.fromJson(payload, JsonObject::class.java)
        recordEvent(
            ApmMonitorEvent(
                eventType, eventName, timestamp, appletId, appletVersion, applet_type, realtime,
                frameworkVersion, organId, apiUrl, customData, source
            )
        )
    }

    override fun updateEventWithSource(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, desc: String, timestamp: Long, source: Int
    ) {
    }

    /**
     * Caches an event that was not delivered, under its own apiUrl, so queryEvents finds it when
     * called with that URL as apiServer. The two try blocks are separate, so a failed cache write
     * still reaches the callbacks, but one onReport that throws skips every callback after it.
     */
    private fun recordReportEvent(event: ReportEvent) {
        FLog.d(TAG, "recordReportEvent : $event")
        try {
            storeManager?.getReportEventCache(event.apiUrl)?.add(event)
        } catch (e: Exception) {
            e.printStackTrace()
            //ignore
        }
        try {
            callbacks.forEach {
                it.onReport(event)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.w(TAG, "recordReportEvent error", e)
        }
    }

    /**
     * Every exception raised synchronously here is logged and swallowed, so the public recording
     * methods do not throw from this step.
     */
    private fun <Payload> recordEvent(event: Event<Payload>) {
        try {
            // Offline stores record nothing: no callback sees the event and nothing is cached.
            if (isOffline(event)) {
                return
            }
            // Runs before conversion, so the user token and network name are already set when
            // toReportEvent reads the event.
            addCommonData(event)
            FLog.d(TAG, "record $event")
            // With no callbacks the event is neither sent nor cached, so events recorded before
            // insertMarked are lost.
            if (callbacks.isEmpty()) {
                FLog.d(TAG, "record callbacks is empty")
                return
            }

            val reportEvent = event.toReportEvent()
            // Only the earliest registered callback whose acceptsReport returns true handles the
            // event; when none accepts, the event is dropped.
            callbacks.firstOrNull {
                it.acceptsReport(reportEvent)
            }?.let { callback ->
                callback.handleReportWithRetry(reportEvent) {
                    if (it) {
                        callback.handleReportAsync(reportEvent) {
                            if (!it) {
                                recordReportEvent(reportEvent)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.w(TAG, "record error", e)
        }
    }

    /**
     * Only a FinAppHomeActivity registered for the applet id can mark it offline, through its
     * host's store config; a null or other activity counts as online.
     */
    private fun <Payload> isOffline(event: Event<Payload>): Boolean {
        val activity = FinAppEnv.getAppletActivity(event.applet_id)
        if (activity is FinAppHomeActivity) {
            return activity.getHost().finAppInfo.finStoreConfig.isOffline
        }
        return false
    }

    private fun <Payload> addCommonData(event: Event<Payload>) {
        // The raw user id is never placed on the event, only the result of
        // generateTokenWithOriginText; a null or empty id leaves userId as the model set it.
        val userId = FinAppClient.finAppConfig?.userId
        if (!userId.isNullOrEmpty()) {
            event.userId = FinAppClient.appletApiManager.generateTokenWithOriginText(userId)
        }
        (event.payload as? EventPayload)?.let {
            val context = FinAppClient.application
            if (context != null) {
                NetworkStatusUtils.getNetworkType(context).let { netName ->
                    it.net_name = netName.lowercase(Locale.getDefault())
                }
            } else {
                FLog.w(TAG, "addCommonDataToEvent, context is null")
            }
        }
    }

    /**
     * The contract recordEvent and recordReportEvent drive; implementations are registered through
     * insertMarked.
     */
    interface RecordCallback : ReportEventDao.EventMarker {

        /**
         * Second step, called only after handleReportWithRetry reported true; reporting false
         * makes the event be cached.
         */
        fun handleReportAsync(event: ReportEvent, callback: (Boolean) -> Unit)

        /**
         * First step for an accepted event; only a true result leads on to handleReportAsync.
         */
        fun handleReportWithRetry(event: ReportEvent, callback: (Boolean) -> Unit)

        /**
         * Receives each event that recordReportEvent cached, after the cache write was attempted.
         */
        fun onReport(event: ReportEvent)

        /**
         * Chooses the handler: the first registered callback that returns true gets the event.
         */
        fun acceptsReport(event: ReportEvent): Boolean

    }

    companion object {
        private const val TAG = "EventRecorder"
    }
}
