/*
 * Payload of a page_hide report; its private fields become JSON keys.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageHideEventPayload(
    private val page_id: String,
    private val duration: Long,
    private val path: String
) : EventPayload()
