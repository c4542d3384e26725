package com.syvonix.lib.applet.rest.model

/**
 * Decrypted answer of the domain certificate request.
 */
data class DomainCrtListResp(
    val domains: List<Item>?
) {
    data class Item(
        val domain: String?,
        val crt: String?,
        val expired: Boolean?
    )
}
