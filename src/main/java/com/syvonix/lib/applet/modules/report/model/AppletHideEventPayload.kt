/*
 * Carries a nullable path and a duration for applet hide events.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletHideEventPayload(
    private val path: String?,
    private val duration: Long
) : EventPayload()
