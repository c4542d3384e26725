/*
 * Defines the share report event, built the same way as the launch event but passing the
 * "applet_share" key and its own label to Event.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Each field overrides the matching Event property and is also forwarded positionally to its
 * constructor, so the argument order must match Event's parameter order exactly.
 */
internal data class AppletShareEvent(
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
) : Event<EventPayload>("applet_share", "小程序分享", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from)
