package com.syvonix.lib.applet.utils

object MapUtils {

    /**
     * Whether the map has the key, ignoring case, as header names are compared.
     */
    fun containsKey(map: Map<String, *>, key: String): Boolean {
        return map.keys.any { it.equals(key, ignoreCase = true) }
    }
}
