package com.syvonix.lib.applet.utils

/**
 * A size in whole pixels.
 */
open class IntSize(width: Int, height: Int) {

    var width: Int = width
        protected set

    var height: Int = height
        protected set
}

/**
 * An [IntSize] that can be resized in place.
 */
class MutableSize(width: Int, height: Int) : IntSize(width, height) {

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
