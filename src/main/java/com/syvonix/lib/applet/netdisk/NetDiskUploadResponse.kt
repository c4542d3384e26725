/*
 * Holds an upload result as an originId and a path string.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskUploadResponse(
    val originId: String,
    val path: String
)
