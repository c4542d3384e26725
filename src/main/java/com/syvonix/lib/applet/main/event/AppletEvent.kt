/*
 * Immutable record of one named applet event and when it happened.
 */
package com.syvonix.lib.applet.main.event

data class AppletEvent(
    val appId: String,
    val name: String,
    val timestamp: Long
) {
    companion object {

    }
}
