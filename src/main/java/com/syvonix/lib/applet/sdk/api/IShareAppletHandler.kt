/*
 * Receives an applet's share request, together with its app info and the menu share content.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.MenuShareContent

interface IShareAppletHandler {
    fun onShareApplet(context: Context?, appInfo: FinAppInfo, shareContent: MenuShareContent)
}
