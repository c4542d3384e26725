package com.syvonix.lib.applet.embedded

import android.view.View
import com.syvonix.lib.applet.camerawidget.CameraEmbeddedClient
import com.syvonix.lib.applet.embedded.player.LivePusherEmbeddedClient
import com.syvonix.lib.applet.embedded.player.PlayerClientFactory
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.embed.EmbeddedWidgetEvents
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentEmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory

/**
 * The same-layer widgets of one page: the X5 core asks it for a client for each tag of
 * [TAGS] it meets in the page. Only an X5 page WebView renders same-layer; on the system WebView
 * nothing is registered and these tags stay ordinary page elements.
 */
class EmbeddedManager(private val pageCore: PageCore) : IEmbeddedWidgetClientFactory {

    private val livePlayerClients = PlayerClientFactory()

    /**
     * Registers the tags with the X5 extension of [webView]; false when it has none.
     */
    fun register(webView: View?): Boolean {
        val extension = (webView as? com.tencent.smtt.sdk.WebView)?.x5WebViewExtension ?: return false
        return extension.registerEmbeddedWidget(TAGS, this)
    }

    override fun createWidgetClient(
        tagName: String?,
        params: Map<String, String>?,
        widget: IEmbeddedWidget?
    ): IEmbeddedWidgetClient? {
        if (tagName == null || widget == null) return null
        val attributes = params ?: emptyMap()
        FLog.d(TAG, "createWidgetClient $tagName $attributes")
        return when (tagName.lowercase()) {
            "xcomponent" -> XComponentEmbeddedClient(pageCore, attributes, widget)
            "live-player" -> livePlayerClients.getOrCreateClient(pageCore, attributes, widget)
            "live-pusher" -> LivePusherEmbeddedClient(pageCore, attributes, widget)
            "camera" -> CameraEmbeddedClient(pageCore, attributes, widget)
            else -> null
        }
    }

    object EventName {
        fun build(viewId: String): String = EmbeddedWidgetEvents.eventName(viewId)
    }

    companion object {
        private const val TAG = "EmbeddedManager"

        val TAGS = arrayOf("xcomponent", "live-player", "live-pusher", "camera")

        fun viewEventName(viewId: String): String = EmbeddedWidgetEvents.eventName(viewId)
    }
}
