package com.syvonix.lib.applet.page.components.coverview.model

/**
 * remove parameters of a cover view.
 */
data class RemoveParams(val viewId: String?)
