/*
 * Hosts an applet XComponent view inside a browser embedded-widget surface. Construction parses
 * the "data" param into XComponentParams. Then, on the UI thread, it gets a handler from the
 * registry and lets the handler build the view. It registers the handler by xComponentId, puts the
 * view in a lazily built FrameLayout added to the page's xComponent container, and publishes a
 * view event. Frames reach the surface by drawing that container onto the surface canvas, and
 * touches are forwarded to it. Destroying the surface unregisters the handler under the same id.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.embedded.SurfaceEmbeddedClient
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class XComponentEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) :
    SurfaceEmbeddedClient(pageCore, params, widget) {

    companion object

    /**
     * Lazy, so the FrameLayout is only built when containerView is first read.
     */
    private val containerDelegate = lazy { FrameLayout(pageCore.activity) }
    private val xComponentManager: XComponentHandlerRegistry? = pageCore.appletXComponentManager
    /**
     * Stays null when "data" is missing, blank or unparseable; viewId is then null and
     * onSurfaceDestroyed removes nothing.
     */
    private var params2: XComponentParams? = null

    private var xComponentHandler: AppletXComponentHandler? = null

    // Every second draw of the xComponent is skipped, so that unlocking the canvas doesn't redraw endlessly
    @Volatile
    private var drawn = false

    init {
        initXComponent()
    }

    private fun initXComponent() {
        try {
            val data = params["data"]
            FLog.d("XComponentEmbeddedClient", "init data: $data")
            // Without data there is no id to register or publish, so setup stops here.
            if(data.isNullOrBlank()) return
            params2 = XComponentParams.fromJson(data, pageCore.host.finAppInfo, pageCore.path) ?: return
            // runOnUiThread runs the block at once when already on the UI thread, otherwise it
            // queues it.
            activity.runOnUiThread {
                xComponentHandler = xComponentManager?.createHandler(pageCore.host.finAppConfig.appletXComponentHandlerClass)
                xComponentHandler?.apply {
                    host = this@XComponentEmbeddedClient.pageCore.host
                    // params2 was assigned before this block was queued.
                    xParams = params2!!
                    xComponentView = createXComponent(xParams, activity)
                    xComponentManager?.putHandler(xParams.xComponentId, this)

                    // A view can have only one parent, and addView throws if it already has one.
                    if (xComponentView.parent != null) {
                        FLog.e("XComponentEmbeddedClient", "xComponent already has a parent, removing it from the old parent")
                        (xComponentView.parent as? ViewGroup)?.removeView(xComponentView)
                    }
                    xComponentView.viewTreeObserver?.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                        override fun onDraw() {
                            // Example: draw 1 calls drawClient and sets drawn; draw 2 only
                            // clears the flag; draw 3 calls drawClient again.
                            if (drawn) {
                                drawn = false
                                return
                            }
                            drawClient()
                            drawn = true
                        }
                    })
                    // 创建包含 xComponent 的 FrameLayout
                    val frameLayout = containerView
                    // The style size is in dp and is converted to pixels for the layout params.
                    val layoutParams = FrameLayout.LayoutParams(
                        activity.dipToPx(xParams.style.width),
                        activity.dipToPx(xParams.style.height)
                    )
                    frameLayout.addView(xComponentView, layoutParams)
                    // If the page has no xComponentContainer, the container is not attached.
                    pageCore.xComponentContainer?.addView(containerView)

                    // Tells the page side the view id under the event name built by
                    // EmbeddedManager.
                    publishViewEvent(xParams.xComponentId)
                }
            }
        } catch (e: Exception) {
            FLog.e("XComponentEmbeddedClient", "init error: ${e.message}")
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // The first drawClient after the surface appears is delayed by 100 ms on the client's
        // handler.
        handler.postDelayed(
            {
                drawClient()
            },
            100
        )
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        // Unregisters under the same id used by putHandler, so a later lookup of this id no longer
        // finds the handler.
        params2?.xComponentId?.let {
            xComponentManager?.removeHandler(it)
        }
    }

    override val viewId: String?
        get() = params2?.xComponentId

    private fun publishViewEvent(viewId: String) {
        val event = EmbeddedManager.viewEventName(viewId)
        pageCore.publishEvent(event, JSONObject().put("viewId", viewId).toString())
    }

    override fun dispatchTouch(event: MotionEvent): Boolean {
        // The container passes the event down to the xComponent view it holds.
        return containerView.dispatchTouchEvent(event)
    }

    private val containerView: FrameLayout  by containerDelegate

    override fun drawOnCanvas(canvas: Canvas, surface: Surface?) {
        // Clearing to transparent first keeps the previous frame from showing under the new one.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        containerView.draw(canvas)
    }


}
