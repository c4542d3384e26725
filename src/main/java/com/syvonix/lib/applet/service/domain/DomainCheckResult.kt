package com.syvonix.lib.applet.service.domain

/**
 * Whether a url's domain is among the applet's allowed domains.
 */
enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_DOMAIN,
    INVALID_URL;

    fun isValid(): Boolean = this == LEGAL

    fun isAllowed(): Boolean = isValid()
}
