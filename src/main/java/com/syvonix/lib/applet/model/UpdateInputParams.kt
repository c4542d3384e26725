package com.syvonix.lib.applet.model

/**
 * Parameters of updating an input.
 */
class UpdateInputParams(inputId: Long) : UpdateParams(inputId)
