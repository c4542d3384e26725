package com.syvonix.lib.applet.modules.report.model

/**
 * Base payload of a report event; the network name is filled in just before reporting.
 */
open class EventPayload {
    var net_name: String? = null
}
