package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * One report event: its type and label, when it happened, which applet (id, version, sequence,
 * gray flag, base library version, organisation, store API) sent it, its payload, its source and,
 * for custom events, the caller's data. Field names are the report's JSON keys.
 */
open class Event<P>(
    open val type: String,
    open val desc: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    open val api_url: String,
    open val payload: P,
    open val from: Int,
    open val custom_data: JsonObject? = null
) {
    /**
     * Set just before reporting, from the SDK's user id.
     */
    var userId: String? = null
}
