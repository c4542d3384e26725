/*
 * Holds a mutable 2D vector made from components or from a start and end point, and keeps its
 * length and unit direction in step with those components. Every change goes through set(x, y),
 * which recomputes module and unit together. The arithmetic methods return new instances and leave
 * this one unchanged.
 */
package com.syvonix.lib.applet.page.components.canvas.vector

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow

class VectorLineF(x: Float, y: Float) {

    constructor() : this(0F, 0F)

    /**
     * For example, from (1,1) to (4,5) gives (3,4) with module 5.
     */
    constructor(from: PointF, to: PointF) : this(to.x - from.x, to.y - from.y) {

    }

    var x: Float = 0F
        private set

    var y: Float = 0F
        private set
    var module: Float = 0F
        private set

    /**
     * This PointF is updated in place by each set call, so any reference to it reflects later
     * changes.
     */
    val unit = PointF()

    /**
     * This block comes after the property initializers, so they have already run and do not
     * overwrite what set stores.
     */
    init {
        set(x, y)
    }


    fun set(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }


    fun set(vector: VectorLineF) {
        set(vector.x, vector.y)
    }

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
        // For example, (3,4) gives module 5 and unit (0.6, 0.8).
        module = module()
        if (module == 0F) unit.set(0F, 0F) else unit.set(x / module, y / module)
    }


    /**
     * 模长
     */
    private fun module(): Float = Math.sqrt((x.pow(2) + y.pow(2)).toDouble()).toFloat()


    /**
     * 向量的内积(点积)公式: 
     * 向量 a = (x1,y1)
     * 向量 b = (x2,y2)
     * 向量内积 d = x1*x2 + y1*y2
     */
    fun innerProduct(line: VectorLineF) = x * line.x + y * line.y


    /**
     * 向量弧度公式
     */
    fun radianWith(line: VectorLineF): Float {
        // The result lies in 0..π and has no sign. For example, (1,0) with (0,1) gives acos(0),
        // which is π/2. A zero-length vector gives 0/0, so the result is NaN.
        return acos(innerProduct(line) / (module() * line.module())).toFloat()
    }


    fun degreesWith(line: VectorLineF): Float {
        return Math.toDegrees(radianWith(line).toDouble()).toFloat()
    }


    fun symbolOfX(): Int {
        // For example, -3 gives -1, 2.5 gives 1, and 0 gives 0.
        return if (x == 0F) 0 else (x / abs(x)).toInt()
    }


    fun symbolOfY(): Int {
        return if (y == 0F) 0 else (y / abs(y)).toInt()
    }


    fun times(number: Number): VectorLineF {
        return VectorLineF(x * number.toFloat(), y * number.toFloat())
    }


    /**
     * Dividing by zero gives infinite or NaN components rather than throwing.
     */
    fun div(number: Number): VectorLineF {
        return VectorLineF(x / number.toFloat(), y / number.toFloat())
    }


    fun reverseVectorLineF(): VectorLineF {
        return VectorLineF(-x, -y)
    }


    fun plus(other: VectorLineF): VectorLineF {
        return VectorLineF(x + other.x, y + other.y)
    }

    override fun toString(): String {
        return "VectorLineF(x=$x, y=$y)"
    }


}
