package com.syvonix.lib.applet.core.stats.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Counts the launches of each applet in this process and logs each with its launch duration.
 */
class LaunchStatsRecorder private constructor() {

    companion object {
        @get:JvmName("lazyInstance")
        private val instance by lazy { LaunchStatsRecorder() }

        @JvmStatic
        fun getInstance(): LaunchStatsRecorder = instance
    }

    private val launchCounts = mutableMapOf<String, Int>()

    @Synchronized
    fun record(host: Host) {
        val count = (launchCounts[host.appId] ?: 0) + 1
        launchCounts[host.appId] = count
        FLog.d("LaunchStats", "${host.appId} launch #$count, ${host.getRuntime().getAppLaunchDuration()} ms")
    }
}
