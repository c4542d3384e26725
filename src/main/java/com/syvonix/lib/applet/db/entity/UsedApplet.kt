/*
 * An applet the user has opened: the applet id, the user who opened it and how many times.
 */
package com.syvonix.lib.applet.db.entity

data class UsedApplet(
    val id: String,
    val userId: String?,
    var numberUsed: Int = 0
)
