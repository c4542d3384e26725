/*
 * Provides a canvas that draws into its own ARGB_8888 bitmap instead of into a view, sized in
 * pixels by the constructor and exposed through ICanvas. Construction binds this Canvas to that
 * bitmap. renderer() then wipes the bitmap and has the shared OffScreenCanvasContext replay its
 * drawing onto this canvas, before handing the context to the nested debugger. The Context is held
 * only weakly, so lookups of size and context depend on it still being reachable.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.clear
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The context argument must be an Activity, because the init block casts it and construction fails
 * otherwise.
 */
class OffScreenCanvas(
    override val canvasId: String,
    context: Context,
    width: Int,
    height: Int
) : Canvas(), ICanvas {
    /**
     * Weak so the canvas does not keep the Context alive; once it has been collected, getContext()
     * throws IllegalStateException.
     */
    private val contextRef = WeakReference(context)

    override val canvasContext = OffScreenCanvasContext(this)

    /**
     * Calling setBitmap inside also makes every draw call on this Canvas write into this bitmap
     * from construction onward; width and height must be positive for createBitmap to succeed.
     */
    private val drawingBitmap = Bitmap
        .createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .also {
            setBitmap(it)
        }

    override fun getContext(): Context =
        contextRef.get() ?: throw IllegalStateException("Do not use a destroyed Canvas")

    override val pixelRatioX: Float
        get() = super<ICanvas>.pixelRatioX

    override val pixelRatioY: Float
        get() = super<ICanvas>.pixelRatioY

    /**
     * Canvas width is the bitmap width in pixels, so dividing by density gives dp: 300 px at
     * density 2.0 gives 150 dp.
     */
    override val widthDp: Float
        get() = this.width.toFloat() / contextRef.get()!!.getDensity()

    override val heightDp: Float
        get() = this.height.toFloat() / contextRef.get()!!.getDensity()

    /**
     * Builds a Bitmap from drawingBitmap on every read rather than handing out the drawing surface
     * itself.
     */
    override val bitmap: Bitmap
        get() = Bitmap.createBitmap(drawingBitmap)

    private object OffScreenDebugger {
        private var isDebuggable = false

        private const val DISPLAY_VIEW_TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"

        private fun getDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView.findViewWithTag<ImageView>(DISPLAY_VIEW_TAG)
        }

        private fun isInstalled(activity: Activity): Boolean {
            return getDisplayView(activity) != null
        }

        private fun isActive(): Boolean {
            return false
        }

        fun setDebuggable(debug: Boolean) {
            this.isDebuggable = debug
        }

        fun display(context: OffScreenCanvasContext) {
            if (!isActive()) {
                return
            }

            val activity = context.context as Activity
            if (!isInstalled(activity)) {
                return
            }

            val displayView = getDisplayView(activity)
            displayView?.setImageBitmap((context.iCanvas as OffScreenCanvas).drawingBitmap)
        }

        fun install(activity: Activity) {
            if (!isActive()) {
                return
            }

            if (isInstalled(activity)) {
                return
            }
            val imageView = ImageView(activity)
            imageView.tag = DISPLAY_VIEW_TAG
            val background = GradientDrawable()
            background.setStroke(
                1.dp2pixels(imageView.context),
                Color.LTGRAY, 4.dp2pixels(imageView.context).toFloat(), 2.dp2pixels(imageView.context).toFloat()
            )
            imageView.background = background
            val container = activity.window.decorView as FrameLayout
            container.addView(
                imageView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    init {
        OffScreenDebugger.setDebuggable(false)
        OffScreenDebugger.install(context as Activity)
    }

    /**
     * Clearing first means each render starts from an empty bitmap, so onDraw repaints the whole
     * frame instead of adding to the previous one.
     */
    override fun renderer() {
        clear()
        canvasContext.onDraw(this)
        OffScreenDebugger.display(canvasContext)
    }

    /**
     * Ignores type and options and returns the same context instance on every call.
     */
    override fun getContext(type: String, options: JSONObject?): ICanvasContext {
        return canvasContext
    }

    companion object {
        private const val TAG = "OffScreenCanvas"
    }
}
