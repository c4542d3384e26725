/*
 * Binds a native live-pusher view to the surface created by an embedded web widget. When
 * constructed, it decodes the "data" parameter, sends it back to the page web view under
 * "showLivePusher", and fetches the pusher view registered with the matching native view id. Later
 * surface callbacks give that view the surface or have it release it. Each step runs on the UI
 * thread, and nothing is passed until both view and surface exist.
 */
package com.syvonix.lib.applet.embedded.player

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePusherEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, widget) {

    private val livePusherContainer by lazy { pageCore.getLivePusherContainer() }

    private var viewParams: ShowNativeViewParams? = null

    private var rendererView: IRendererView? = null

    init {
        initLivePusher()
    }

    private var surface: Surface? = null

    private fun initLivePusher() {
        FLog.d(TAG, "initLivePusher   params=${params} ")
        val paramData = params.get("data")
        // Without usable JSON the client stays inert: viewParams is null, viewId returns null and
        // no renderer is ever set.
        if (paramData.isNullOrBlank()) return
        try {
            viewParams = getGSon().fromJson(paramData, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // This is marked before toJson below, so the echoed parameters carry sameLayer = true.
        viewParams?.sameLayer = true
        pageCore.activity.runOnUiThread {
            pageCore.notifyWebView(
                pageCore.pageWebView,
                "showLivePusher",
                getGSon().toJson(this.viewParams),
                null
            )
            viewParams?.let {
                // The lazy container is created here on first access; a missing entry or a view
                // without IRendererView is only logged.
                val view = livePusherContainer.getLivePusherViews().get(it.getNativeViewId())
                if (view != null && view is IRendererView) {
                    rendererView = view
                    // With no surface stored yet this does nothing, and onSurfaceCreated performs
                    // the attach instead.
                    updateSurface(false)
                } else {
                    FLog.e(TAG, "live-pusher  view no implement IRendererView .")
                }
            }
        }
    }

    override val viewId: String?
        get() = viewParams?.getNativeViewId()

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        FLog.d(TAG, "onRectChanged  rectWidth=${rect?.width()} ;rectHeight=${rect?.height()}")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        if (surface == null) return
        this.surface = surface
        pageCore.activity.runOnUiThread {
            updateSurface(false)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        // A null surface skips teardown; otherwise the renderer destroys the surface it was given
        // in onSurfaceCreated, not this argument.
        if (surface == null) return
        pageCore.activity.runOnUiThread {
            updateSurface(true)
        }
    }

    private fun updateSurface(destroy: Boolean) {
        rendererView?.let {
            surface?.let { s ->
                if (destroy) {
                    it.destroySurface(s)
                } else {
                    it.setSurface(s)
                }
            }
        }
    }

    companion object {
        private const val TAG = "LivePusherEmbeddedClient"
    }

}
