/*
 * Single-method contract that receives an applet's FinAppInfo together with its app JSON text.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

interface IAppJsonHandler {
    fun onAppJsonInit(appInfo: FinAppInfo, appJson: String)
}
