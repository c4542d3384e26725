/*
 * Turns the server's template authorization codes into labels in the dialog handler's shared
 * result object, then reports that object and clears the subscribing flag.
 */
package com.syvonix.lib.applet.api.subscribe

/**
 * Handler for template authorization results
 *
 * 1 - Authorized
 * 2 - Refused to authorize
 * 3 - Banned
 */
internal class AuthResultsHandler(private val handler: SubscribeDialogHandler) :
    (Map<String, Int>?) -> Unit {
    override fun invoke(authResults: Map<String, Int>?) {
        if (authResults == null) {
            handler.callback.onSuccess(handler.resultObject)
            handler.subscriptionManager.setSubscribing(false)
            return
        }

        // Codes outside 1–3 are skipped, so such a key keeps whatever onComplete already stored;
        // for example {"t1": 2} sets t1 to "reject".
        for ((k, v) in authResults) {
            val r = when (v) {
                1 -> "accept"
                2 -> "reject"
                3 -> "ban"
                else -> null
            }
            if (r != null) {
                handler.resultObject.put(k, r)
            }
        }
        handler.callback.onSuccess(handler.resultObject)
        handler.subscriptionManager.setSubscribing(false)
    }
}
