package com.syvonix.lib.applet.input

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import com.syvonix.lib.applet.page.PageCore

/**
 * The native field of one page input or textarea (inputId is the page's id of it). An embedded
 * field is not laid over the page but drawn onto the surface its widget lends through Callback.
 */
@SuppressLint("ViewConstructor")
class InputInfo(
    val pageCore: PageCore,
    val inputId: Long,
    val editorType: EditorType,
    val isEmbedded: Boolean
) : CallbackEditText(pageCore.context) {

    enum class EditorType { INPUT, TEXTAREA }

    interface Callback {
        fun requestCanvas(onLockCanvas: (Canvas?) -> Unit)
    }

    /** True while the field is not shown. */
    var isHidden = true

    /** True when the field types through the host's own keypad (idcard, number, digit). */
    var isNative = false

    /** True while the field has the focus. */
    var isActive = false

    /** The page's input type ("text", "number", "idcard", "digit", ...). */
    var textEditorInputType: String? = null

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** A touch the embedded widget passes on; true when the field took it. */
    fun dispatchTouch(event: MotionEvent): Boolean = dispatchTouchEvent(event)

    /**
     * With a canvas, draws as any view; with none, an embedded field asks its widget for the
     * surface's canvas and draws itself there.
     */
    override fun draw(canvas: Canvas?) {
        if (canvas != null) {
            super.draw(canvas)
            return
        }
        val cb = callback ?: return
        cb.requestCanvas { surfaceCanvas ->
            if (surfaceCanvas != null) {
                surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                super.draw(surfaceCanvas)
            }
        }
    }

    override fun invalidate() {
        super.invalidate()
        if (isEmbedded) post { draw(null) }
    }
}
