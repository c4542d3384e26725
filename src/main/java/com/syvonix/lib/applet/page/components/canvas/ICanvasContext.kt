/*
 * Describes a canvas rendering context, linking it to its ICanvas, its 2D or WebGL type and a V8
 * runtime.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.support.annotation.Keep
import com.eclipsesource.v8.V8

@Keep
interface ICanvasContext {
    val iCanvas: ICanvas?
    val canvasType: Type
    val contextAttributes: Any?
    val isContextLost: Boolean

    /**
     * Stays false unless an implementation overrides it.
     */
    val isV8RuntimeInitialized: Boolean get() = false

    fun initV8Runtime(v8: V8)

    enum class Type(name: String) {
        TWO_D("2d"),
        WEBGL("webgl")
    }
}
