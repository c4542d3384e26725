package com.syvonix.lib.applet.rest.model

/**
 * A base library version and where to download it (zip with MD5, or ftpkg with SHA-256).
 * password is set for libraries a local-interface handler supplies.
 */
data class FrameworkInfo(
    val version: String = "",
    val downUrl: String = "",
    val downMd5: String = "",
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val sequence: Int = 0
) {
    var password: String? = null
}
