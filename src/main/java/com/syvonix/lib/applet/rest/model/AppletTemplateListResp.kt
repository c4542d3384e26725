/*
 * Response holding template entries, their total count and optional message type codes.
 */
package com.syvonix.lib.applet.rest.model

data class AppletTemplateListResp(
    val list: List<TemplateInfo>,
    val total: Int,
    val messageTypes: List<Int>? = null
)
