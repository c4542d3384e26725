/*
 * Pairs an applet id with a mutable flag that turns debugging on or off.
 */
package com.syvonix.lib.applet.db.entity

data class FinAppletExtInfo(
    val id: String,
    var enableDebug: Boolean
)
