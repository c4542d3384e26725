/*
 * The certificate configured for one domain of an applet; a blank crt removes the domain.
 */
package com.syvonix.lib.applet.db.entity

data class DomainCrt(
    val appId: String,
    var domain: String?,
    var crt: String?,
    val expired: Boolean
) {
    fun deepCopy(): DomainCrt = copy()
}
