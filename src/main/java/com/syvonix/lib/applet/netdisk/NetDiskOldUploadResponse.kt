/*
 * Holds the netdisk and resource IDs returned by an upload.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskOldUploadResponse(
    val netdiskID: String,
    val resourceID: String
)
