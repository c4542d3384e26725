/*
 * Forwards applet lifecycle, page, click, crash, performance and custom-data events to the
 * container of the applet's home activity. The container receives each event through callApi,
 * under a fixed event name, with an action object built from the call's arguments. Every recording
 * method follows the same path: look up the activity for appletId, resolve the app id, stop
 * silently unless the app info says release type and its store config is not offline, then call
 * the container. Nothing is stored or queued here, so an event raised while no activity is found,
 * or while the gate fails, is dropped. The three storage methods at the end keep no data.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 小程序事件记录：仅在正式版且非离线模式下转交给小程序容器处理
 */
class AppletEventReporter : IEventRecorder {

    /**
     * The companion object is empty and declares no constants or factory, so instances come from
     * the plain constructor.
     */
    companion object {}

    /**
     * 小程序隐藏
     */
    override fun insertEventWithTimes(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        path: String,
        status: Int
    ) {
        // The lookup uses the raw appletId even when it is blank. The nullable cast keeps a null
        // result as null, and the let block below is then skipped, so the event is dropped without
        // any error.
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            // A blank argument falls back to the id held in the container's app info. For example,
            // appletId "" with info.appId "a1" gives "a1", while appletId "b2" stays "b2". The
            // action later receives both realAppId and the original appletId.
            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            // info.appId may be null or blank, so both cases are rejected here. Because let is
            // inline, this return leaves insertEventWithTimes itself, not just the lambda.
            if (realAppId.isNullOrBlank()) {
                return
            }

            // The match is exact and case-sensitive. appType "release" passes, while any other
            // value, such as "trial", "Release" or null, makes the method return with nothing
            // reported.
            val isRelease = info.appType == "release"
            if (!isRelease) return
            // Offline mode is checked only after the type check. Either failing condition returns
            // silently, with no log and no fallback storage.
            if (info.finStoreConfig.isOffline) return

            // The hide action gets realAppId, the app info, appletId, versions, sequence, organId,
            // apiUrl, then timestamp, duration, path and status. All are positional, so the
            // constructor's parameter order must match whenever fields change.
            fc.getAppletContainer()
                .callApi(
                    "recordAppletHideEvent", LaunchAppInfoSenderE(
                        realAppId,
                        info,
                        appletId,
                        appletVersion,
                        appletSequence,
                        frameworkVersion,
                        organId,
                        apiUrl,
                        timestamp,
                        duration,
                        path,
                        status
                    )
                )
        }
    }

    /**
     * 小程序启动
     */
    override fun updateEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        status: Int
    ) {
        // The activity is looked up again on each call; nothing is cached between calls, so each
        // event depends on the activity being found at that moment.
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            // This is the same id guard as in the hide recorder: when both the argument and the
            // app info lack an id, the call ends before the release check.
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The launch action is built from the shared fields and ends with timestamp.
            fc.getAppletContainer().callApi(
                "recordAppletLaunchEvent", LaunchAppInfoSenderF(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    timestamp
                )
            )
        }
    }

    /**
     * 元素点击
     */
    override fun replaceEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            // The id fallback is resolved separately in every method, so a change to the rule has
            // to be made in each recorder to keep them consistent.
            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The click action carries the shared fields followed by timestamp and status.
            fc.getAppletContainer().callApi(
                "recordElementClickEvent", EventSaveSimpleAction(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 小程序显示
     */
    override fun deleteEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The show action has the same argument shape as the click action, timestamp then
            // status, but goes to a different API name and action class.
            fc.getAppletContainer().callApi(
                "recordAppletShowEvent", UpdateAppInfoSenderH(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 小程序启动成功
     */
    override fun insertEventFull(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        duration: Long,
        desc: String,
        timestamp: Long,
        startType: String,
        path: String,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The argument order here differs from the parameter list. timestamp is passed before
            // desc and duration, so the action receives timestamp, desc, duration, startType,
            // path, status. Swapping two Long or two String arguments would still compile but
            // would put values in the wrong fields.
            fc.getAppletContainer().callApi(
                "recordAppletStartEvent", LaunchAppInfoSenderI(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    timestamp,
                    desc,
                    duration,
                    startType,
                    path,
                    status
                )
            )
        }
    }

    /**
     * 页面加载
     */
    override fun updateEventTimed(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        duration: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            // Here the non-local return ends updateEventTimed, so no page load is reported when
            // neither id is available.
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The page load action adds pageId and pagePath before timestamp, duration and status,
            // in the same order as this method's parameters.
            fc.getAppletContainer().callApi(
                "recordPageLoadEvent", EventUpdateFullAction(
                    realAppId,
                    info,
                    appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    pageId,
                    pagePath,
                    timestamp,
                    duration,
                    status
                )
            )
        }
    }

    /**
     * 小程序启动失败
     */
    override fun insertEventWithOptions(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            // A preview or trial applet fails this check, so a start failure in such an applet is
            // not forwarded.
            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The start-failure action passes desc before timestamp, following the parameter
            // order. desc is forwarded as given, with no trimming or length check here.
            fc.getAppletContainer().callApi(
                "recordAppletStartFailEvent", LaunchAppInfoSenderJ(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    desc,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 沙箱崩溃
     */
    override fun updateEventWithSource(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The sandbox crash action has the same argument shape as the start-failure action
            // (desc, timestamp, status). The two are told apart only by the API name and the
            // action class.
            fc.getAppletContainer().callApi(
                "recordSandboxCrashEvent", EventUpdateTimedAction(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    desc,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 小程序关闭
     */
    override fun insertEventExtended(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        totalDuration: Long,
        path: String,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The close action forwards duration and totalDuration as separate Long values. They
            // are positional, so duration must stay before totalDuration to match this method's
            // parameters.
            fc.getAppletContainer()
                .callApi("recordAppletCloseEvent", LaunchAppInfoSenderD(
                    realAppId, info, appletId,
                    appletVersion, appletSequence, frameworkVersion,
                    organId, apiUrl,
                    timestamp, duration, totalDuration,
                    path, status
                ))
        }
    }

    /**
     * 访问异常
     */
    override fun updateEventDetailed(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The access exception action places url and then desc before timestamp. Both are
            // Strings, so the compiler does not catch a swap of the two.
            fc.getAppletContainer().callApi(
                "recordAccessExceptionEvent", LaunchAppInfoSenderB(
                    realAppId,
                    info,
                    appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    url,
                    desc,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 用户分享小程序
     */
    override fun insertEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The share action carries only the shared fields plus timestamp and status.
            fc.getAppletContainer().callApi(
                "recordAppletShareEvent", LaunchAppInfoSenderG(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 页面显示
     */
    override fun insertEventDetailed(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The page show action matches the page load action except that it has no duration
            // between timestamp and status.
            fc.getAppletContainer().callApi(
                "recordPageShowEvent", EventSaveTimedAction(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    pageId,
                    pagePath,
                    timestamp,
                    status
                )
            )
        }
    }

    /**
     * 页面隐藏
     */
    override fun insertEventTimed(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        duration: Long,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The page hide action repeats the page load field list (pageId, pagePath, timestamp,
            // duration, status) under a different API name and action class.
            fc.getAppletContainer()
                .callApi(
                    "recordPageHideEvent", EventSaveFullAction(
                        realAppId, info, appletId,
                        appletVersion, appletSequence, frameworkVersion, organId, apiUrl, pageId, pagePath,
                        timestamp, duration, status
                    )
                )
        }
    }

    /**
     * 性能监控事件
     */
    override fun insertEventNamed(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // The performance action passes eventType, eventName, timestamp, payload and status.
            // The payload string is forwarded unchanged, with no parsing or size check here.
            fc.getAppletContainer().callApi(
                "recordApmMonitorEvent", LaunchAppInfoSenderC(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    eventType,
                    eventName,
                    timestamp,
                    payload,
                    status
                )
            )
        }
    }

    /**
     * 自定义数据事件
     */
    override fun insertEventWithSource(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isPreview: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        customData: String,
        status: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        activity?.let { fc ->
            val info = fc.getAppletContainer().finAppInfo

            val realAppId = when {
                appletId.isBlank() -> info.appId
                else -> appletId
            }
            if (realAppId.isNullOrBlank()) {
                return
            }

            val isRelease = info.appType == "release"
            if (!isRelease) return
            if (info.finStoreConfig.isOffline) return

            // customData comes after timestamp and is forwarded as given. Its content is not
            // inspected, so an empty string is passed on like any other value.
            fc.getAppletContainer().callApi(
                "recordCustomDataEvent", EventSaveAction(
                    realAppId,
                    info, appletId,
                    appletVersion,
                    appletSequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    timestamp,
                    customData,
                    status
                )
            )
        }
    }

    /**
     * Returns null whatever apiServer or limit is, because this class holds no events of its own.
     * Callers get null rather than an empty list.
     */
    override fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>? {
        return null
    }

    /**
     * The callback is not invoked by this implementation, so nothing is reported back through it.
     */
    override fun <T : ReportEventDao.EventMarker> insertMarked(callback: T) {
    }

    /**
     * The events list is ignored: nothing is written, queued or forwarded to the container.
     */
    override fun insertEvents(apiServer: String, events: List<ReportEvent>) {
    }
}
