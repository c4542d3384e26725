package com.syvonix.lib.applet.model

/**
 * Parameters of a page camera component.
 */
data class CameraParams(
    val cameraId: String?,
    val webviewId: Int,
    val devicePosition: String?,
    val resolutionCompat: String?,
    val mode: String?,
    val flash: String?,
    val frameSize: String?,
    val hide: Boolean
)
