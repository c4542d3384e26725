/*
 * Payload of an applet_close report; its private fields become JSON keys.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletCloseEventPayload(
    private val total_duration: Long,
    private val duration: Long,
    private val path: String
) : EventPayload()
