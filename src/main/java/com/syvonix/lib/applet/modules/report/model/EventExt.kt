package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/**
 * The stored form of an event: a fresh id, the store API it goes to, and the event as JSON.
 * The JSON is built from the properties rather than by reflection, because the event classes
 * override the base properties and so hold each field twice.
 */
fun <P> Event<P>.toReportEvent(): ReportEvent {
    val json = JsonObject().apply {
        addProperty("type", type)
        addProperty("desc", desc)
        addProperty("timestamp", timestamp)
        addProperty("applet_id", applet_id)
        addProperty("applet_ver", applet_ver)
        addProperty("applet_sequence", applet_sequence)
        addProperty("is_gray", is_gray)
        addProperty("basic_pack_version", basic_pack_version)
        addProperty("organ_id", organ_id)
        addProperty("api_url", api_url)
        add("payload", gSon.toJsonTree(payload))
        addProperty("from", from)
        custom_data?.let { add("custom_data", it) }
        addProperty("userId", userId)
    }
    return ReportEvent(UUID.randomUUID().toString(), api_url, json.toString())
}
