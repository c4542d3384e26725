/*
 * An applet the user has opened.
 */
package com.syvonix.lib.applet.db.entity

data class UsedApplet(
    val id: String
)
