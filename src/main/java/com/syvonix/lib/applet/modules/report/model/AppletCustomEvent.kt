/*
 * Models a report event of type custom_event that carries applet and API context, an EventPayload
 * and a Gson JsonObject of caller-defined data, and hands them to the Event base.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * Constructor arguments are forwarded to Event by position, so their order must match the base
 * constructor's parameter list.
 */
data class AppletCustomEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: EventPayload,
    override val from: Int,
    override val custom_data: JsonObject
) : Event<EventPayload>(
    "custom_event", "自定义事件",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload,
    0, custom_data
)
