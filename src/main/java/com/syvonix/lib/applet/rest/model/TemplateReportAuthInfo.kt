/*
 * Holds a message template's authorization status, type and accepted channel codes.
 */
package com.syvonix.lib.applet.rest.model

data class TemplateReportAuthInfo(
    val messageTemplateId: String,
    val authorizationStatus: Int,
    val authorizationType: Int,
    val acceptChannelCodes: List<String>
)
