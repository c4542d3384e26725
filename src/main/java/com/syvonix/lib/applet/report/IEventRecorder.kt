package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * Records applet events for upload to the store API. EventRecorder keeps them in the main
 * process; AppletEventReporter forwards them from the applet process to it.
 */
interface IEventRecorder {

    fun queryEvents(apiServer: String, count: Int): List<ReportEvent>?

    fun insertEvents(apiServer: String, events: List<ReportEvent>)

    /**
     * Registers an upload callback (a RecordCallback marker).
     */
    fun <T : ReportEventDao.EventMarker> insertMarked(callback: T)

    /** Element click. */
    fun replaceEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    )

    /** Applet shown. */
    fun deleteEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    )

    /** Applet hidden. */
    fun insertEventWithTimes(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, duration: Long, path: String, source: Int
    )

    /** Applet launched. */
    fun updateEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    )

    /** Applet started. */
    fun insertEventFull(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, duration: Long,
        desc: String, timestamp: Long, startType: String, path: String, source: Int
    )

    /** Page loaded. */
    fun updateEventTimed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        pageId: String, pagePath: String, timestamp: Long, duration: Long, source: Int
    )

    /** Applet start failed. */
    fun insertEventWithOptions(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, desc: String,
        timestamp: Long, source: Int
    )

    /** Access exception (a failed request or download of url). */
    fun updateEventDetailed(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        url: String, desc: String, timestamp: Long, source: Int
    )

    /** Applet closed. */
    fun insertEventExtended(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long,
        duration: Long, totalDuration: Long, path: String, source: Int
    )

    /** Applet shared. */
    fun insertEvent(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, source: Int
    )

    /** Page shown. */
    fun insertEventDetailed(
        appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String, preVersion: String, apiServer: String,
        pageId: String, pagePath: String, startTimestamp: Long, from: Int
    )

    /** Page hidden. */
    fun insertEventTimed(
        appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String, preVersion: String, apiServer: String,
        pageId: String, pagePath: String, startTimestamp: Long, duration: Long, from: Int
    )

    /** Custom data reported by the applet. */
    fun insertEventWithSource(
        appId: String, appType: String, appVersion: Int, isTrial: Boolean,
        sdkVersion: String, clientGroupId: String, appServerHost: String, timestamp: Long,
        detailParam: String, appFrom: Int
    )

    /** APM monitor event. */
    fun insertEventNamed(
        appId: String, appType: String, appVersion: Int, isTrial: Boolean,
        sdkVersion: String, clientGroupId: String, appServerHost: String,
        event: String, labelKey: String, timestamp: Long, detailParam: String, appFrom: Int
    )

    /** Sandbox crash. */
    fun updateEventWithSource(
        appletId: String, appletVersion: String, applet_type: Int, realtime: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, desc: String,
        timestamp: Long, source: Int
    )

    /**
     * A failed applet-info request: recorded as an access exception of its url, described by the
     * error body (or the message when there is none).
     */
    fun recordAppletInfoEvent(
        appId: String, loadFinishTime: String, sequence: Int, success: Boolean,
        requestId: String, msg: String, server: String, url: String, errorBody: String?,
        time: Long, sceneType: Int
    ) {
        updateEventDetailed(
            appId, "", sequence, false, "", "", server, url, errorBody ?: msg,
            time, sceneType
        )
    }
}
