package com.syvonix.lib.applet.model

/**
 * Parameters shared by showing an input or a textarea; inputId is the page's id of the field.
 */
open class ShowParams(
    val inputId: Long?
)
