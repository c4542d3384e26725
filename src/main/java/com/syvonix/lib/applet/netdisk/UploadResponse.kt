/*
 * Holds the single id string that an upload response carries.
 */
package com.syvonix.lib.applet.netdisk

data class UploadResponse(
    val id: String
)
