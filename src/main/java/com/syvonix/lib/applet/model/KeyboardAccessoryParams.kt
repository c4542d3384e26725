package com.syvonix.lib.applet.model

/**
 * A keyboard-accessory component bound to one input.
 */
data class KeyboardAccessoryParams(
    val id: String?,
    val inputId: Long,
    val hide: Boolean,
    val style: KeyboardAccessoryStyle?
)
