package com.syvonix.lib.applet.model

/**
 * Result of one applet in a batch download: whether the download succeeded and whether an update
 * was needed (false when the local copy was already current).
 */
data class AppletDownLoadInfo(
    val appId: String,
    val success: Boolean,
    val needUpdate: Boolean
)
