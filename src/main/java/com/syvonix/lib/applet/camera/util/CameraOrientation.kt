/*
 * Computes the degrees for Camera.setDisplayOrientation from the screen's rotation and the
 * sensor's mounting angle, mirroring the result for front-facing cameras.
 */
package com.syvonix.lib.applet.camera.util

import android.hardware.Camera
import android.view.Display
import android.view.Surface

fun getDisplayOrientation(display: Display, cameraId: Int): Int {
    val info = Camera.CameraInfo()
    Camera.getCameraInfo(cameraId, info)
    val rotation = display.rotation
    @Suppress("VARIABLE_WITH_REDUNDANT_INITIALIZER")
    var degrees = 0
    // A rotation value outside these four leaves degrees at 0.
    when (rotation) {
        Surface.ROTATION_0 -> degrees = 0
        Surface.ROTATION_90 -> degrees = 90
        Surface.ROTATION_180 -> degrees = 180
        Surface.ROTATION_270 -> degrees = 270
    }

    var result: Int
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        // Front sensor at 270 with the display at 90: (270+90)%360 = 0, then (360-0)%360 = 0.
        result = (info.orientation + degrees) % 360
        result = (360 - result) % 360  // compensate the mirror
    } else {
        // Back sensor at 90 with the display at 0: (90-0+360)%360 = 90.
        result = (info.orientation - degrees + 360) % 360
    }
    return result
}
