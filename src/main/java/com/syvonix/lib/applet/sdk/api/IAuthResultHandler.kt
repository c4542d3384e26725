/*
 * Receives the Boolean outcome of an AuthEnum authorization for an applet, and no reply is
 * expected.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

interface IAuthResultHandler {

    fun onAuthResult(context: Context, appInfo: FinAppInfo, auth: AuthEnum, result: Boolean)

}
