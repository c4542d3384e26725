package com.syvonix.lib.applet.utils

/**
 * Decodes the domain certificates that the store keeps in their encrypted form.
 */
object CrtDecoder {

    /**
     * Plain text of a stored certificate: decoded with the default key first, and with the SM key
     * when that gives nothing. Null or blank when neither can decode it.
     */
    fun decode(crt: String?): String? {
        val encoded = crt ?: return null
        val manager = CryptoUtil.CoreManagerHolder.getCoreManager()
        val decoded = manager.decodeKey(encoded)
        return if (decoded.isNullOrBlank()) manager.decodeKeyBySM(encoded) else decoded
    }
}
