package com.syvonix.lib.applet.rest.model

/**
 * One (sub)package of an applet: where to download it (zip with MD5, or ftpkg with SHA-256), its
 * root and pages. password is set for packages a local-interface handler supplies.
 */
data class Package(
    val name: String?,
    val filename: String?,
    val fileUrl: String?,
    val fileMd5: String?,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?,
    val independent: Boolean?,
    val pages: List<String?>?,
    val root: String?
) {
    var password: String? = null
}
