package com.syvonix.lib.applet.model

/**
 * Parameters of updating a textarea; a null flag leaves that setting as it is.
 */
class UpdateTextAreaParams(
    inputId: Long,
    val autoHeight: Boolean?,
    val showConfirmBar: Boolean?
) : UpdateParams(inputId)
