/*
 * A mutable 2D float vector that keeps its unit-length form in a private point. That form is
 * recomputed whenever set changes x or y, and it is wrapped in a cached VectorF2D on the first
 * read of normalized. Its dot, cross and angle helpers serve RoundedCorner's corner geometry.
 */
package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.PointF
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class VectorF2D(x: Float, y: Float) {
    var x: Float = x
        private set
    var y: Float = y
        private set

    constructor(): this(0f, 0f)

    private val point = PointF()
    private var cachedNormalized: VectorF2D? = null
    val normalized: VectorF2D
        get() {
            // The wrapper is built from the stored unit components and reused until set changes
            // the vector. A zero vector normalizes to (0, 0).
            val nonNull = cachedNormalized ?: VectorF2D(point.x, point.y)
            cachedNormalized = nonNull
            return nonNull
        }

    val isZero: Boolean
        get() {
            return x == 0f && y == 0f
        }

    val length: Float
        get() = sqrt(x.pow(2f) + y.pow(2f))

    init {
        refreshNormalized()
    }

    private fun refreshNormalized() {
        if (isZero) {
            point.set(0f, 0f)
        } else {
            // For example, (3, 4) has length 5, which gives (0.6, 0.8).
            point.set(x / length, y / length)
        }
        cachedNormalized = null
    }

    fun dot(vector: VectorF2D): Float {
        return x * vector.x + y * vector.y
    }

    fun set(x: Float, y: Float) {
        // An unchanged value returns early and keeps the cached normalized vector.
        if (this.x == x && this.y == y) return
        this.x = x
        this.y = y
        refreshNormalized()
    }

    fun setFromPoints(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }

    fun addTo(vector: VectorF2D, angleMidTo: VectorF2D) {
        angleMidTo.set(
            point.x + vector.point.x,
            point.y + vector.point.y
        )
    }

    /**
     * Treats both vectors as 3D with z equal to 0, so only the last entry can be non-zero. Its
     * sign tells which way this vector turns toward the other.
     */
    fun cross(vector: VectorF2D): FloatArray {
        return floatArrayOf(
            0f,
            0f,
            x * vector.y - vector.x * y
        )
    }

    /**
     * acos yields an unsigned angle from 0 to π, whichever way the vectors turn.
     */
    fun angleRadiansTo(vector: VectorF2D): Float {
        return acos((dot(vector) / (length * vector.length)))
    }

    fun angleDegreesTo(vector: VectorF2D): Float {
        return Math.toDegrees(angleRadiansTo(vector).toDouble()).toFloat()
    }

    override fun toString(): String {
        return "VectorF2D(x=$x, y=$y)"
    }


}
