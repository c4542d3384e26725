/*
 * Defines the show report event, which gives Event the "applet_show" key and label, while callers
 * supply the timestamp, applet identity, flags and payload.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Every value except the two leading strings comes from the caller, so two show events with equal
 * fields compare equal and hash alike.
 */
internal data class AppletShowEvent(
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
) : Event<EventPayload>("applet_show", "小程序显示", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from)
