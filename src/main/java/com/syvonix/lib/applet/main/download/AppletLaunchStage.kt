package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseApplet

/** A launch step; the state machine's [BaseApplet] under the download steps' name. */
internal abstract class AppletLaunchStage(host: Host) : BaseApplet(host)
