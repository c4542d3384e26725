/*
 * Builds a failure JSON string for an event, adding the method name when it is invoked.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.api.apiFail

class ApiFailTask(
    private val event: String,
    private val method: String
) : () -> String {

    override fun invoke(): String {
        return apiFail(event).put("method", method).toString()
    }
}
