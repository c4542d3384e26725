/*
 * Payload of an applet_start report, serialized by Gson with the inherited net_name.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartEventPayload(
    private val desc: String,
    private val duration: Long,
    private val start_type: String,
    private val path: String
) : EventPayload()
