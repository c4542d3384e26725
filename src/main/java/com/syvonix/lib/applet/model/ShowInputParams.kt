package com.syvonix.lib.applet.model

/**
 * Parameters of showing an input.
 */
class ShowInputParams(inputId: Long?) : ShowParams(inputId)
