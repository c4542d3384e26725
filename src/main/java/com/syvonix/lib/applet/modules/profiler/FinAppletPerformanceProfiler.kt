package com.syvonix.lib.applet.modules.profiler

import com.syvonix.lib.applet.main.event.AppletEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the performance events of each applet in the order they are reported: applet-wide events
 * and events of one package.
 */
class FinAppletPerformanceProfiler {

    private val events = ConcurrentHashMap<String, MutableList<AppletEvent>>()

    private val packageEvents = ConcurrentHashMap<String, MutableMap<String, MutableList<AppletEvent>>>()

    fun recordEvent(event: AppletEvent) {
        events.getOrPut(event.appId) { CopyOnWriteArrayList() }.add(event)
    }

    fun recordPackageEvent(event: AppletEvent, packName: String) {
        packageEvents.getOrPut(event.appId) { ConcurrentHashMap() }
            .getOrPut(packName) { CopyOnWriteArrayList() }
            .add(event)
    }
}
