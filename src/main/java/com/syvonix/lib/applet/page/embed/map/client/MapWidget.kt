/*
 * Registers this widget's surface in the shared surface store under
 * EmbeddedWidgetKeys.surfaceKey(map id) from creation until the surface is destroyed or the widget
 * is destroyed, when the entry is set to null. It draws nothing and consumes no touches, so the
 * surface serves only for other code that reads that key.
 */
package com.syvonix.lib.applet.page.embed.map.client

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embed.client.EmbeddedWidgetKeys
import com.syvonix.lib.applet.page.embed.client.SurfaceEmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class MapWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : SurfaceEmbeddedClient(pageCore, params, widget) {

    /**
     * A missing "map-id" entry throws NullPointerException on first use.
     */
    private val mapIdLazy = lazy {
        params["map-id"]!!
    }

    override fun draw(
        canvas: Canvas,
        surface: Surface?
    ) {
    }

    override fun onDestroy() {
        super.onDestroy()
        getSurfaceStore().putSurface(EmbeddedWidgetKeys.surfaceKey(getMapId()), null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        getSurfaceStore().putSurface(EmbeddedWidgetKeys.surfaceKey(getMapId()), surface)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        getSurfaceStore().putSurface(EmbeddedWidgetKeys.surfaceKey(getMapId()), null)
    }

    /**
     * Always false, so this widget never consumes touches itself.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun getWidgetType(): String {
        return getMapId()
    }

    private fun getMapId(): String {
        return mapIdLazy.value
    }

}
