/*
 * Returns one LivePlayerEmbeddedClient per native view id, creating and caching it on the first
 * request so later requests for the same id reuse it.
 */
package com.syvonix.lib.applet.embedded.player

import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import java.util.HashMap

class PlayerClientFactory {

    companion object

    private val clientsMap by lazy { HashMap<String, LivePlayerEmbeddedClient>() }

    fun getOrCreateClient(
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): LivePlayerEmbeddedClient? {
        val viewParams = try {
            getGSon().fromJson(params.get("data"), ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            // Unparseable "data" yields no client, and nothing is cached.
            return null
        }
        clientsMap[viewParams.getNativeViewId()]?.let {
            // A cached client is returned as is; the new pageCore, params and widget are ignored.
            return it
        }
        return LivePlayerEmbeddedClient(pageCore, params, widget).apply { clientsMap[viewParams.getNativeViewId()] = this }
    }

}
