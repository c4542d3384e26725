package com.syvonix.lib.applet.core.remotedebug.model

import org.json.JSONObject

/** One event of the applet's debugger: its kind ("runtime", "dom", "network", ...) and content. */
data class DebugEvent(val type: String, val content: JSONObject)

/** What is sent to the remote-debug server for one [DebugEvent]. */
data class DebugMessage(val event: DebugEvent)
