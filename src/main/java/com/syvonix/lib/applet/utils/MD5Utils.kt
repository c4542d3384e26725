package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object MD5Utils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of [text]; for example "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    @JvmStatic
    fun getMD5String(text: String): String {
        return toHex(MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Two lower-case hex digits per byte.
     */
    internal fun toHex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
