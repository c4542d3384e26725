package com.syvonix.lib.applet.camerawidget

import android.util.Base64
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.realistic.RealisticCamera
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * Sends a camera component's preview frames to its page: "onCameraFrame" with the component's
 * camera id, the frame's width and height and its RGBA bytes in Base64.
 */
class CameraFrameListener(private val pageCore: PageCore) : RealisticCamera.FrameListener {

    override fun onFrame(camera: RealisticCamera, width: Int, height: Int, rgba: ByteArray) {
        val data = JSONObject()
            .put("cameraId", camera.contextParam(R.id.fin_applet_camera_id))
            .put("width", width)
            .put("height", height)
            .put("data", Base64.encodeToString(rgba, Base64.NO_WRAP))
            .toString()
        pageCore.post { pageCore.publishEvent("onCameraFrame", data) }
    }
}
