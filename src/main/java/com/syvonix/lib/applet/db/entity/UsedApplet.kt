/*
 * An applet the user has opened: which user, how many times, and when last.
 */
package com.syvonix.lib.applet.db.entity

data class UsedApplet(
    val id: String,
    val userId: String = "",
    val numberUsed: Int = 0,
    val timeLastUsed: Long = 0L
)
