package com.syvonix.lib.applet.canvas.canvas3.binding

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.canvas3.api.CanvasApi

/**
 * An object that can be seen from a V8 runtime as a JS object.
 */
interface V8Bindable {

    /**
     * A new V8 object holding this object's bound fields and public methods.
     */
    fun createBinding(v8: V8): V8Object {
        return V8Object(v8).also { CanvasApi.attachToV8(it, this) }
    }

    /**
     * The bound fields whose changes this object follows.
     */
    fun getCareForFieldKeys(): Array<String> = emptyArray()
}
