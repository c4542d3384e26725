/*
 * Host hook for an AuthEnum authorization request; it answers through IAuthRequestCallback with a
 * preAllow flag rather than with a return value.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

interface IAuthRequestHandler {

    interface IAuthRequestCallback {
        fun allowAuthRequest(preAllow: Boolean)
    }

    fun onAuthRequest(context: Context, appInfo: FinAppInfo, auth: AuthEnum, callback: IAuthRequestCallback)

}
