/*
 * One report event waiting to be uploaded to the store API at apiUrl; content is the event JSON.
 */
package com.syvonix.lib.applet.db.entity

data class ReportEvent(
    val id: String,
    val apiUrl: String,
    val content: String
)
