/*
 * Provides an Android canvas view that scripts in a V8 runtime can reach. bindToV8 stores the
 * runtime and installs the canvas and console globals, and createBinding describes the view's id,
 * type and current dp size to scripts. The view reports attach, detach and its first id assignment
 * to the activity's V8CanvasRegistry, so its context must be a FinAppHomeActivity. Width and
 * height changes on the bound CanvasStyle become layout size updates posted to the view.
 */
package com.syvonix.lib.applet.canvas3

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.BaseCanvasView
import com.syvonix.lib.applet.canvas.canvas3.api.CanvasApi
import com.syvonix.lib.applet.canvas.canvas3.binding.V8Bindable
import com.syvonix.lib.applet.canvas.canvas3.binding.annotation.BindField
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.pixels2dp
import com.syvonix.lib.applet.utils.MutableSizeF

@SuppressLint("ViewConstructor")
internal class V8CanvasView(context: Context) : BaseCanvasView(context), V8Canvas, V8Bindable {

    override fun getCareForFieldKeys(): Array<String> {
        return arrayOf("width", "height")
    }

    override var canvasId: String = ""
        set(value) {
            // The id can move from empty to a value only once, and any later assignment throws,
            // even with the same value. Assigning an empty string keeps it empty, so a later
            // assignment still succeeds.
            if (field.isEmpty()) {
                field = value
                V8CanvasRegistry.getManager(context.cast()).onCanvasIdChanged(this)
            } else {
                throw IllegalArgumentException("Changing canvas id is not allowed")
            }
        }

    /**
     * Assigned only by bindToV8, so reading v8 or myBinding before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var v8inner: V8

    val v8: V8
        get() = v8inner

    /**
     * Each read builds a new binding object from createBinding.
     */
    val myBinding: V8Object
        get() = createBinding(v8)

    override fun createBinding(v8: V8): V8Object {
        val binding = super<V8Bindable>.createBinding(v8)
        val widthDp = viewport.width
        val heightDp = viewport.height
        Log.d("V8WebCanvasView", "getMyBinding apply widthDp=$widthDp heightDp=$heightDp")
        // id is added only when the base binding has no type entry and an id has been set.
        if (!binding.contains("type") && canvasId.isNotEmpty()) {
            binding.add("id", canvasId)
        }
        if (!binding.contains("type")) {
            binding.add("type", "canvas")
        }
        // Sizes are read from the current viewport on every call, so a binding reflects the view
        // size at the moment it is built.
        binding.add("width", widthDp.toDouble())
        binding.add("height", heightDp.toDouble())
        binding.add("clientWidth", widthDp.toDouble())
        binding.add("clientHeight", heightDp.toDouble())
        return binding
    }

    fun bindToV8(v8: V8) {
        this.v8inner = v8
        val canvas = V8Object(v8)
        CanvasApi.attachToV8(canvas, this)
        v8.add("canvas", canvas)
        // Closing releases only this Java handle; the global added just before keeps the object
        // reachable from scripts.
        canvas.close()
        val worker = CanvasStore()
        val console = V8Object(v8)
        CanvasApi.attachToV8(console, worker)
        v8.add("console", console)
        console.close()
    }

    fun getBitmap(): Bitmap {
        return canvasContext.bitmap
    }

    private val widthDp get() = viewport.width
    private val heightDp get() = viewport.height

    val pixelRatioX: Float
        get() {
            // Divides the pixel width by the dp width; for example, 720 px over 360 dp gives 2.0.
            return width.toFloat() / widthDp
        }
    val pixelRatioY: Float
        get() {
            return height.toFloat() / heightDp
        }

    /**
     * Read from the current view size on each use, so resizes are reflected.
     */
    private val viewport: MutableSizeF
        get() = MutableSizeF(
            width.pixels2dp(context),
            height.pixels2dp(context),
        )

    private lateinit var canvasContext: CanvasProvider

    @BindField(binding = true)
    private val style = CanvasStyle {
        when (it) {
            "width" -> {
                setLayoutSize(getWidthPx(context), this@V8CanvasView.height)
            }
            "height" -> {
                setLayoutSize(this@V8CanvasView.width, getHeightPx(context))
            }
        }
    }

    override fun getStyle(): CanvasStyle {
        return style
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        V8CanvasRegistry.getManager(context.cast()).onCanvasAttached(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow();

        val activity = context.cast<FinAppHomeActivity>();
        // Once the activity is destroyed, the registry has already been cleared by its destroy
        // observer, so no detach is reported.
        if (!activity.isDestroyed) {
            V8CanvasRegistry.getManager(context.cast()).onCanvasDetached(this)
        }
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    private fun setLayoutSize(width: Int, height: Int) {
        // Posted so that the layout params change and requestLayout run on the view's thread after
        // the style setter returns.
        post {
            layoutParams.let {
                it.width = width
                it.height = height
            }
            requestLayout()
        }
    }

    companion object ViewCompanionMarker
}
