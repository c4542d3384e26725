package com.syvonix.lib.applet.core.domain

import android.net.Uri
import com.syvonix.lib.applet.service.domain.DomainCheckResult

/**
 * Checks urls against the applet's domain lists, by kind ("request", "download", "socket",
 * "business", ...). With no domain configured every url is allowed.
 */
class DomainChecker(private val domains: Map<String, List<String>>) {

    fun check(url: String?): DomainCheckResult {
        val host = url?.let { Uri.parse(it).host }
        if (host.isNullOrBlank()) {
            return DomainCheckResult.INVALID_URL
        }
        val all = domains.values.flatten()
        if (all.isEmpty()) {
            return DomainCheckResult.LEGAL
        }
        return if (all.any { Uri.parse(it).host.orEmpty().ifEmpty { it }.equals(host, true) }) {
            DomainCheckResult.LEGAL
        } else {
            DomainCheckResult.ILLEGAL_DOMAIN
        }
    }

    fun checkDomain(url: String?): DomainCheckResult = check(url)

    /** The first domain of [type]. */
    fun getDomainUrl(type: String): String? = domains[type]?.firstOrNull()
}
