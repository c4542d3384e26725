/*
 * Wraps reported applet events into AppletEvent values and hands them to one lazily created
 * performance profiler, either as plain events or tagged with a package name.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

class EventReporter : EventTracker {
    /**
     * Created on first report, then shared by both reporting methods.
     */
    val finAppletPerformanceProfiler: FinAppletPerformanceProfiler by lazy { FinAppletPerformanceProfiler() }

    @Suppress("unused")
    fun reportEvent(appId: String, eventName: String, timestamp: Long) {
        val event = AppletEvent(appId, eventName, timestamp)
        finAppletPerformanceProfiler.recordEvent(event)
    }

    @Suppress("unused")
    fun reportPackEvent(appId: String, packName: String, eventName: String, timestamp: Long) {
        val event = AppletEvent(appId, eventName, timestamp)
        finAppletPerformanceProfiler.recordPackageEvent(event, packName)
    }
}
