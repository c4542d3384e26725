package com.syvonix.lib.applet.model

/**
 * Parameters shared by updating an input or a textarea.
 */
open class UpdateParams(
    val inputId: Long
)
