package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.service.domain.DomainCheckResult

/**
 * The url's domain is not among the applet's allowed domains.
 */
fun ICallback.illegalDomain(event: String?, result: DomainCheckResult) {
    onFail(apiFail(event, "url not in domain list, $result"))
}

@JvmName("illegalDomainCall")
fun illegalDomain(callback: ICallback, event: String?, result: DomainCheckResult) =
    callback.illegalDomain(event, result)
