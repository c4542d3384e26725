/*
 * Picks the smallest camera preview size that covers the requested size, ranking sizes by width
 * plus a tenth of height. When the display orientation is 90 or 270 the request is checked with
 * width and height swapped; if nothing covers it, the highest-ranked size is returned.
 */
package com.syvonix.lib.applet.camera.util

import android.hardware.Camera
import android.view.Display

fun chooseOptimalSize(
        display: Display, cameraId: Int, sizes: List<Camera.Size>, requestWidth: Int, requestHeight: Int): Camera.Size? {
    // Integer weight: 640x480 gives 688 and 1280x720 gives 1352, so width dominates the order.
    fun weight(size: Camera.Size): Int = size.width + size.height / 10
    val sortedSizes = sizes.sortedWith(Comparator { lhs, rhs ->
        val lhsWeight = weight(lhs)
        val rhsWeight = weight(rhs)
        lhsWeight.compareTo(rhsWeight)
    })

    val orientation = getDisplayOrientation(display, cameraId)
    return when (orientation) {
        // At 90 or 270 the request width is compared with the size's height and the request height
        // with its width.
        90, 270 ->
            sortedSizes.firstOrNull { it.height >= requestWidth && it.width >= requestHeight }
        else ->
            sortedSizes.firstOrNull { it.width >= requestWidth && it.height >= requestHeight }
    } ?: sortedSizes.last()
}
