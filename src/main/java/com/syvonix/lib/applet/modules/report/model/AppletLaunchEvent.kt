/*
 * Defines the launch report event, a record whose ten fields are passed unchanged to Event along
 * with a fixed type key and label.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * As a data class, its equality, hashing and copy cover only these ten constructor values; the
 * "applet_launch" key is fixed by this class, so callers cannot set it.
 */
internal data class AppletLaunchEvent(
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
) : Event<EventPayload>("applet_launch", "小程序启动调用", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from)
