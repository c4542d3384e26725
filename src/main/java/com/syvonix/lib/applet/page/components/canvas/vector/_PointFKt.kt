@file:JvmName("_PointFKt")

package com.syvonix.lib.applet.page.components.canvas.vector

import android.graphics.PointF
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 计算点到点的距离
 */
fun PointF.lengthTo(p: PointF): Float =
        sqrt((x - p.x).toDouble().pow(2) + (y - p.y).toDouble().pow(2)).toFloat()
