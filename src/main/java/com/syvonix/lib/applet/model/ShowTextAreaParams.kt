package com.syvonix.lib.applet.model

/**
 * Parameters of showing a textarea.
 */
class ShowTextAreaParams(
    inputId: Long?,
    val autoHeight: Boolean,
    val showConfirmBar: Boolean
) : ShowParams(inputId)
