/*
 * Pairs an OkHttp request with an optional callback under a key that FinRequestManager uses to
 * merge duplicates.
 */
package com.syvonix.lib.applet.request.dedup

import okhttp3.Request
import com.syvonix.lib.applet.interfaces.FinCallback

class FinRequest<T>(
        val key: String,
        val request: Request,
        val callback: FinCallback<T>?
) {
    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }
}
