package com.syvonix.lib.applet.main.event

/**
 * A navigation API event queued for the applet (name and page path), with the check that says when
 * it may run.
 */
class FinAppletApiEvent(
    val name: String,
    val path: String,
    val isTab: Boolean,
    val isForce: Boolean,
    val busyCheck: IBusyCheck
)
