package com.syvonix.lib.applet.network

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Turns a stored domain certificate into an X509Certificate and compares it with the certificates
 * of a TLS peer chain.
 */
internal object CertificateConverter {

    /** The certificate in [data] (PEM text), or null when there is none or it does not parse. */
    fun toX509Certificate(data: String?): X509Certificate? {
        if (data.isNullOrBlank()) {
            return null
        }
        return try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(data.toByteArray())) as X509Certificate
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** True when both are the same certificate (the same DER encoding). */
    @Suppress("DEPRECATION")
    fun matches(certificate: X509Certificate, peerCertificate: javax.security.cert.X509Certificate): Boolean {
        return try {
            certificate.encoded.contentEquals(peerCertificate.encoded)
        } catch (e: Exception) {
            false
        }
    }
}
