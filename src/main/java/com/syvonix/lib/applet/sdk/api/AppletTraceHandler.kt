/*
 * The default requestUserAuthorization answers at once through the Callback with false, so an
 * override must call allowAuthorization itself.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context

open class AppletTraceHandler {

    interface Callback {
        fun allowAuthorization(allow: Boolean)
    }

    open fun requestUserAuthorization(context: Context, appId: String, callback: Callback) {
        callback.allowAuthorization(false)
    }

}
