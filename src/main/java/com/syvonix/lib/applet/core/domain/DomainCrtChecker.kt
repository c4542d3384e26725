package com.syvonix.lib.applet.core.domain

import com.syvonix.lib.applet.db.entity.DomainCrt

/**
 * The applet's domain certificates (decoded), looked up by host name for certificate pinning.
 */
class DomainCrtChecker {

    @Volatile
    private var domainCrts: List<DomainCrt> = emptyList()

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts ?: emptyList()
    }

    fun findDomainCrt(hostname: String?): DomainCrt? =
        domainCrts.firstOrNull { it.domain.equals(hostname, true) }

    /** The certificate text of [domainCrt]. */
    fun getCertificateData(domainCrt: DomainCrt): String? = domainCrt.crt
}
