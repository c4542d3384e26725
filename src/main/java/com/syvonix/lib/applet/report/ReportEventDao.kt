/*
 * Declares storage operations for report events. These are reading up to a limit per app,
 * inserting marker-typed events, processing a supplied list, and many save and update variants.
 * Every save and update method starts with the same seven app-context parameters (appId,
 * appVersion, sequence, gray flag, framework version, group id, API server) and differs only in
 * the trailing event fields. Start, end, page and event appear in different positions across
 * methods, so positional calls need care.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * 上报事件的存取接口。
 */
interface ReportEventDao {

    /**
     * This is an empty marker type. The generic bound on insertMarked accepts only its
     * implementers, and the compiler enforces this.
     */
    interface EventMarker

    /**
     * The limit is passed through as given; the signature alone fixes no range or ordering for the
     * returned list.
     */
    fun queryEvents(appId: String, limit: Int): List<ReportEvent>

    /**
     * Being generic over the EventMarker bound, it keeps the event's concrete type at the call
     * site.
     */
    fun <T : EventMarker> insertMarked(event: T)

    /**
     * Its parameters are the same as those of saveSimpleEvent and updateBasicEvent: only start and
     * value follow the shared app block.
     */
    fun saveBasicEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            value: Int
    )

    /**
     * Duration is taken as a separate argument next to start and end, so nothing in the signature
     * ties it to end minus start.
     */
    fun saveTimeSpanEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            end: Long,
            duration: Long,
            event: String,
            value: Int
    )

    /**
     * Same as saveTimeSpanEvent without the duration argument.
     */
    fun saveIntervalEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            end: Long,
            event: String,
            value: Int
    )

    /**
     * The parameter order matches the server call made by EventSaveAction.
     */
    fun saveEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            event: String,
            value: Int
    )

    /**
     * The order here is start, event, end, page, extra, unlike saveFullEvent's page, event, start,
     * end. Both times are Long and the three texts are String, so a misordered call still
     * compiles.
     */
    fun saveDetailedEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            event: String,
            end: Long,
            page: String,
            extra: String,
            value: Int
    )

    /**
     * Has the same parameter list as updateTimedEvent.
     */
    fun saveTypedEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            type: String,
            start: Long,
            value: Int
    )

    /**
     * Matches the server call in EventSaveTimedAction; updateTypedEvent has an identical list.
     */
    fun saveTimedEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            type: String,
            functionName: String,
            start: Long,
            value: Int
    )

    /**
     * The order matches EventSaveFullAction's server call and is identical to updateFullEvent's.
     */
    fun saveFullEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            page: String,
            event: String,
            start: Long,
            end: Long,
            value: Int
    )

    /**
     * This is saveTimedEvent's list plus an extra String placed between start and value.
     */
    fun saveExtendedEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            type: String,
            functionName: String,
            start: Long,
            extra: String,
            value: Int
    )

    /**
     * Receives the events as a list rather than a limit, so the caller decides which events are
     * handled.
     */
    fun processEvents(appId: String, events: List<ReportEvent>)

    /**
     * An update counterpart with exactly the parameters of saveBasicEvent.
     */
    fun updateBasicEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            value: Int
    )

    /**
     * Takes type but no functionName; EventUpdateTimedAction passes its arguments in this order.
     */
    fun updateTimedEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            type: String,
            start: Long,
            value: Int
    )

    /**
     * Its list equals saveTimedEvent's, including functionName, whereas updateTimedEvent lacks
     * that parameter.
     */
    fun updateTypedEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            type: String,
            functionName: String,
            start: Long,
            value: Int
    )

    /**
     * The order matches EventUpdateFullAction's server call: page and event first, then start and
     * end.
     */
    fun updateFullEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            page: String,
            event: String,
            start: Long,
            end: Long,
            value: Int
    )

    /**
     * The order matches the server call in EventSaveSimpleAction.
     */
    fun saveSimpleEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            value: Int
    )

    /**
     * Its parameters are identical to saveSimpleEvent's, so which operation runs depends only on
     * the method name chosen.
     */
    fun updateSimpleEvent(
            appId: String,
            appVersion: String,
            sequence: Int,
            isGrayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            apiServer: String,
            start: Long,
            value: Int
    )
}
