package com.syvonix.lib.applet.model

/**
 * A task the page asks a native view to run: the task name and its data, passed on unread.
 */
data class InvokeNativeViewTaskParams(
    val eventName: String,
    val data: Map<String, Any>?
)
