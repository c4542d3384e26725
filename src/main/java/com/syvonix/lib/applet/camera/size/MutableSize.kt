/*
 * Holds a width and height that can be changed in place and turned into an immutable IntSize
 * snapshot. Equality and hash read the current values, so mutating an instance used as a hash key
 * changes where it belongs.
 */
package com.syvonix.lib.applet.camera.size

import com.syvonix.lib.applet.utils.IntSize

class MutableSize(private var width: Int, private var height: Int) {

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun getWidth(): Int = width

    fun getHeight(): Int = height

    fun isEmpty(): Boolean {
        // Empty when either side is zero; 0 by 480 gives true.
        return width * height == 0
    }

    fun toSize(): IntSize {
        return IntSize(width, height)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MutableSize) return false

        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        return result
    }

    override fun toString(): String {
        return "MutableSize(width=$width, height=$height)"
    }
}
