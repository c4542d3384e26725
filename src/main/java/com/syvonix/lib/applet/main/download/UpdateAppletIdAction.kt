package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.ipc.IAppAidlServer

/**
 * Tells the main process that [codeId] opened the applet [appId].
 */
internal class UpdateAppletIdAction(private val codeId: String, private val appId: String) : (IAppAidlServer) -> Any? {
    override fun invoke(server: IAppAidlServer): Any? {
        server.updateAppletId(codeId, appId)
        return null
    }
}
