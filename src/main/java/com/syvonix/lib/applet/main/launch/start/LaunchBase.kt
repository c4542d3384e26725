/*
 * Base class for launch flows: on launch start it sends a non-immediate start event stamped with
 * the applet's start time.
 */
package com.syvonix.lib.applet.main.launch.start

import com.syvonix.lib.applet.core.stats.launch.LaunchStatsRecorder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseApplet

internal abstract class LaunchBase(host: Host) : BaseApplet(host) {

    override fun onLaunchStart() {
        super.onLaunchStart()
        controller.notifyEvent("start", timestamp = appInfo.startTime, immediate = false)
    }

    /**
     * Sends the launch start and done events, then records launch stats for this host.
     */
    fun reportLaunchStats() {
        appletController.notifyEvent("launch_applet_start", timestamp = appInfo.launchTime)
        appletController.notifyEvent("launch_applet_done")
        LaunchStatsRecorder.getInstance().record(host)
    }
}
