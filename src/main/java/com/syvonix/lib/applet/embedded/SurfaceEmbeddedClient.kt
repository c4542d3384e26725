/*
 * Extends the embedded widget client for widgets that draw onto a Surface. The Surface given by
 * onSurfaceCreated is stored and cleared again by onSurfaceDestroyed. drawClient, or the
 * lockCanvas and unlockCanvas pair, uses it to draw through drawOnCanvas. Incoming touches are
 * converted and posted to the main thread for dispatchTouch. onDestroy drops any posts still
 * pending.
 */
package com.syvonix.lib.applet.embedded

import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.modules.ext.getDensity
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.sdk.QbSdk

abstract class SurfaceEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, widget) {

    /**
     * Looked up from pageCore on every access.
     */
    val embeddedManager: EmbeddedManager
        get() = pageCore.getEmbeddedManager()
    protected val activity: FragmentActivity = pageCore.activity
    protected val density by lazy { activity.getDensity() }
    protected val tbsVersion by lazy { QbSdk.getTbsVersion(activity) }
    /**
     * The Lazy is kept separately so onDestroy can check whether the Handler was ever created
     * without creating one.
     */
    private val handlerDelegate: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }
    protected val handler by handlerDelegate

    private var surface: Surface? = null

    override fun onDestroy() {
        super.onDestroy()
        if (handlerDelegate.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        this.surface = null
    }

    /**
     * The converted event is handled later on the main looper. False is returned whether or not
     * dispatchTouch consumes it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        convertEvent(event).let { newEvent ->
            handler.post {
                dispatchTouch(newEvent)
            }
        }
        return false
    }

    abstract fun drawOnCanvas(canvas: Canvas, surface: Surface?)

    abstract fun dispatchTouch(convertEvent: MotionEvent): Boolean

    /**
     * Builds a new event from the action and the first pointer's coordinates. Example: below that
     * version with density 3, x 300 becomes 100; from 46600 on it stays 300.
     */
    fun convertEvent(event: MotionEvent): MotionEvent {
        var offsetX: Float
        var offsetY: Float
        // Below TBS version 46600 the coordinates are scaled down by the screen density
        if (tbsVersion >= 46600) {
            offsetX = event.x
            offsetY = event.y
        } else {
            offsetX = event.x / density
            offsetY = event.y / density
        }
        return MotionEvent.obtain(
            event.downTime,
            event.eventTime,
            event.action,
            offsetX,
            offsetY,
            event.pressure,
            event.size,
            event.metaState,
            event.xPrecision,
            event.yPrecision,
            event.deviceId,
            event.edgeFlags
        )
    }

    /**
     * Draws on the given surface, or on the stored one when none is given. Returns true once a
     * canvas was locked and drawn. Returns false when there is no valid surface or locking fails.
     */
    fun drawClient(case: Surface? = null): Boolean {
        val target = case ?: surface
        if (target != null && target.isValid) {
            var canvas: Canvas? = null
            try {
                canvas = target.lockCanvas(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (canvas != null) {
                drawOnCanvas(canvas, target)
                // Validity is checked again after drawing. If it fails, the canvas is not posted,
                // yet true is still returned.
                if (target.isValid) {
                    try {
                        target.unlockCanvasAndPost(canvas)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Returns null when there is no surface, the surface is invalid, or locking throws. A non-null
     * result should be passed to unlockCanvas.
     */
    fun lockCanvas(): Canvas? {
        var canvas: Canvas? = null
        surface?.run {
            if (isValid) {
                try {
                    canvas = lockCanvas(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return canvas
    }

    /**
     * A null canvas is ignored. The stored surface is used, so it must be the one the canvas was
     * locked from.
     */
    fun unlockCanvas(canvas: Canvas?) {
        canvas ?: return
        surface?.run {
            if (isValid) {
                try {
                    unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
