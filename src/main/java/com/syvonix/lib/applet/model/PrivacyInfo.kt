package com.syvonix.lib.applet.model

/**
 * Privacy document of an applet: a custom page URL, or else the default HTML content.
 */
data class PrivacyInfo(
    val customPrivacyUrl: String?,
    val defaultPrivacyContent: String?
)
