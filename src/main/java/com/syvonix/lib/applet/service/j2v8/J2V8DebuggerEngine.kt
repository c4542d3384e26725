package com.syvonix.lib.applet.service.j2v8

import com.syvonix.lib.applet.service.ServiceEngineView

/**
 * The J2V8 engine of a remote-debug applet (chosen by ServiceEngineView when the debugger bridge
 * class is present): the async engine under its own tag; the debugger bridge class holds the rest.
 */
internal class J2V8DebuggerEngine(appService: ServiceEngineView) : J2V8AsyncEngine(appService) {

    override fun getBridgeTag(): String = "J2V8DebuggerEngine"
}
