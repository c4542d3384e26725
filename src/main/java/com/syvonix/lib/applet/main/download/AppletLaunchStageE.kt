/*
 * Builds a launch stage for the given host and begins it during construction by calling onStart.
 */
package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.main.host.Host

internal class AppletLaunchStageE(host: Host) : AppletLaunchStage(host) {

    init {
        onStart()
    }
}
