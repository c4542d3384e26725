package com.syvonix.lib.applet.sdk.model

/**
 * Kind of media the user long-pressed in an applet.
 */
enum class FinMediaType
