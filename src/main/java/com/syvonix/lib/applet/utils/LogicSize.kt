package com.syvonix.lib.applet.utils

/**
 * A size in logical units (dp).
 */
open class LogicSize(width: Float, height: Float) {

    var width: Float = width
        protected set

    var height: Float = height
        protected set
}

/** A logical size under the name some callers use. */
typealias FloatSize = LogicSize

/**
 * A [LogicSize] that can be resized in place.
 */
class MutableSizeF(width: Float, height: Float) : LogicSize(width, height) {

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
