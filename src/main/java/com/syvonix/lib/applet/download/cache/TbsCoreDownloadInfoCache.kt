/*
 * Pairs a download URL with a nullable eTag, and as a data class its equality compares both
 * fields.
 */
package com.syvonix.lib.applet.download.cache

data class TbsCoreDownloadInfoCache(
    val url: String,
    val eTag: String?
)
