package com.syvonix.lib.applet.model

/**
 * Style of a keyboard accessory; height in dp.
 */
data class KeyboardAccessoryStyle(
    val height: Float?
)
