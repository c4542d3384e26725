package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * An APM monitor event whose type and label come from the caller; the caller's payload JSON
 * travels as the custom data.
 */
data class ApmMonitorEvent(
    override val type: String,
    override val desc: String,
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val custom_data: JsonObject,
    override val from: Int
) : Event<EventPayload>(
    type, desc,
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, EventPayload(),
    from, custom_data
)
