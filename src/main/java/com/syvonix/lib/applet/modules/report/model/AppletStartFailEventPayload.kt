/*
 * Payload of an applet_start_fail report: only the failure description, plus net_name.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartFailEventPayload(
    private val desc: String
) : EventPayload()
