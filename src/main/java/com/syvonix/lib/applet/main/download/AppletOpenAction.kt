package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts the host with the fetched applet info, anew when [forceNewInstance].
 */
internal class AppletOpenAction(
    private val loader: AppletLoader,
    private val forceNewInstance: Boolean,
    private val finAppInfo: FinAppInfo
) : () -> Unit {
    override fun invoke() {
        if (forceNewInstance || !loader.host.isAppletReady()) {
            loader.startHostApplet(finAppInfo)
        }
    }
}
