package com.syvonix.lib.applet.rest.model

/**
 * A locally stored certificate of one domain, sent so the server answers only what changed.
 */
data class ValidateDomainCrtValue(
    val crt: String,
    val expired: Boolean
)
