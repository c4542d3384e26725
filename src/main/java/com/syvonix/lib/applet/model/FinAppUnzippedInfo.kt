package com.syvonix.lib.applet.model

/**
 * What was last unpacked for an applet; compared with the current applet to decide whether the
 * package has to be unpacked again.
 */
data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String?,
    val isSubpackagesLoad: Boolean
)
