/*
 * Pairs performance events by name: a start stores its startTime, and the matching end logs the
 * applet id, type, name, path and the end's startTime minus that stored value.
 */
package com.syvonix.lib.applet.core.performance

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Traces the applet's performance events: a start and an end per name, the time between logged.
 */
class AppletPerformanceManager(private val host: Host) : IAppletPerformanceManager {

    private val starts = mutableMapOf<String, Long>()

    override fun traceEventStart(performance: Performance) {
        starts[performance.name] = performance.startTime
    }

    override fun traceEventEnd(performance: Performance) {
        // An end with no pending start is dropped. Each start is consumed by one end, and a second
        // start under the same name overwrites the first.
        val start = starts.remove(performance.name) ?: return
        FLog.d("AppletPerformance", "${host.appId} ${performance.type}/${performance.name} " +
            "${performance.path} ${performance.startTime - start} ms")
    }
}
