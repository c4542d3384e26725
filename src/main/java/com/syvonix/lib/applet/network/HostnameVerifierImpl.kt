/*
 * Checks a TLS server's hostname against a per-domain certificate obtained through the host's
 * domain certificate checker. If there is no peer chain, or an unlisted domain has no stored
 * certificate, the check falls back to OkHostnameVerifier. verify reads the peer chain, looks up
 * the stored DomainCrt and converts it to an X509Certificate. checkCertificate then settles
 * expired or name-mismatched certificates; otherwise the stored certificate must match one
 * certificate in the peer chain. The optional VerifyCallback hears only about failures and
 * expirations, never about success.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.db.entity.DomainCrt
import okhttp3.internal.tls.OkHostnameVerifier
import com.syvonix.lib.applet.main.host.Host
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 * HostnameVerifier 实现类，使用域名证书进行校验
 */
class HostnameVerifierImpl(private val host: Host, private val callback: VerifyCallback? = null) : HostnameVerifier {

    /**
     * Called from verify and checkCertificate; onExpired fires even when an unlisted domain goes
     * on to pass.
     */
    interface VerifyCallback {
        fun onFailure()
        fun onExpired()
    }

    /**
     * True only when the hostname is non-blank and appears in the applet config's domains; a
     * missing config gives false.
     */
    private fun isConfiguredDomain(domain: String?): Boolean {
        if (domain.isNullOrBlank()) return false
        val domainSet = host.getAppConfigOrNull()?.domains
        if (domainSet != null && domainSet.contains(domain)) {
            return true
        }
        return false
    }

    @Suppress("DEPRECATION")
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // An unverified peer ends up as a null chain, so it takes the default-verifier path below.
        val peerCertificateChain = try {
            session?.peerCertificateChain
        } catch (e: SSLPeerUnverifiedException) {
            e.printStackTrace()
            null
        }
        if (peerCertificateChain.isNullOrEmpty()) {
            // 没有对端证书链时交由默认的域名校验
            return OkHostnameVerifier.INSTANCE.verify(hostname, session)
        }
        val domainCrtChecker = host.finContext.domainCrtChecker
        val domainCrt = domainCrtChecker?.findDomainCrt(hostname)
        val isConfiguredDomain = isConfiguredDomain(hostname)
        if (domainCrtChecker == null || domainCrt == null) {
            // 小程序配置的 domains 没有对应的证书时校验失败，否则交由默认的域名校验
            return if (isConfiguredDomain) {
                callback?.onFailure()
                false
            } else {
                OkHostnameVerifier.INSTANCE.verify(hostname, session)
            }
        }
        val certificate = domainCrt.toX509Certificate()
        if (certificate == null) {
            callback?.onFailure()
            return false
        }
        val verifyResult = checkCertificate(hostname, domainCrt, certificate, isConfiguredDomain)
        // A non-null result ends the check: false returns at once, while true (expired
        // certificate, unlisted domain) still requires OkHostnameVerifier to pass.
        if (verifyResult != null) return verifyResult && OkHostnameVerifier.INSTANCE.verify(hostname, session)

        // 与对端证书链中的证书逐个比对
        var verifyFlag = false
        for (peerCertificate in peerCertificateChain) {
            if (CertificateConverter.matches(certificate, peerCertificate)) {
                verifyFlag = true
                break
            }
        }
        if (!verifyFlag) {
            callback?.onFailure()
        }
        return verifyFlag
    }

    private fun DomainCrt.toX509Certificate(): X509Certificate? {
        val domainCrtChecker = host.finContext.domainCrtChecker
        return CertificateConverter.toX509Certificate(domainCrtChecker?.getCertificateData(this))
    }

    /**
     * Returns null when the stored certificate is current and names the domain, leaving the
     * decision to the peer-chain comparison. An expired certificate returns true only for domains
     * outside the configured set.
     */
    private fun checkCertificate(domain: String?, domainCrt: DomainCrt, certificate: X509Certificate, isConfiguredDomain: Boolean): Boolean? {
        return when {
            domainCrt.expired -> {
                callback?.onExpired()
                !isConfiguredDomain
            }
            !OkHostnameVerifier.INSTANCE.verify(domain, certificate) -> {
                callback?.onFailure()
                false
            }
            else -> null
        }
    }

}
