/*
 * Describes a report event for an element click, passing each field unchanged to the Event base
 * constructor ahead of the fixed type name "element_click" and a label.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * As a data class, its equals, hashCode and copy use only these ten overridden properties, not the
 * two fixed strings passed to the base.
 */
data class ElementClickEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: EventPayload,
    override val from: Int
) : Event<EventPayload>(
    "element_click",
    "小程序元素点击",
    timestamp,
    applet_id,
    applet_ver,
    applet_sequence,
    is_gray,
    basic_pack_version,
    organ_id,
    api_url,
    payload,
    from
)
