/*
 * Applies `updateCamera` requests from the page to the host's current camera. The JSON is
 * dispatched on its "cname" field, and only while the manager has an active camera or the
 * webview's camera is marked hidden. `frameSize`, `devicePosition` and `flash` coerce unknown
 * values to a default and store them in the per-webview params. They then change the live camera
 * only when it is not hidden. `updateTCCamera` toggles hidden state by pausing or resuming. The
 * return value says whether the request was handled; results go back asynchronously through
 * `sendCallback`.
 */
package com.syvonix.lib.applet.camerawidget

import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

internal class CameraUpdater(private val pageCore: PageCore) {

    private val cameraManager by lazy { CameraManager.getInstance(pageCore.host) }

    /**
     * Null data is not handled. A missing `webviewId` reads as 0, and a malformed string makes
     * `JSONObject` throw.
     */
    fun updateCamera(data: String?, callbackId: String?): Boolean {
        data ?: return false
        val param = JSONObject(data)
        val webviewId = param.optInt("webviewId")
        if (cameraManager.hasActiveCamera() || cameraManager.isCameraHidden(webviewId)) {
            when (param.optString("cname")) {
                "frameSize" -> {
                    // An unknown size such as "huge" becomes "medium".
                    val frameSize = param.optString("frameSize", "medium").let {
                        if (it == "small" || it == "medium" || it == "large") it else "medium"
                    }
                    // The value is stored even while hidden, so it can be applied later.
                    cameraManager.getCameraParams(webviewId)?.put("frameSize", frameSize)
                    // While hidden the value is only stored, and false is returned with no
                    // callback.
                    if (cameraManager.isCameraHidden(webviewId)) {
                        return false
                    }
                    if (frameSize.isNotEmpty()) {
                        cameraManager.currentCamera()?.setFrameSize(frameSize)
                        sendCallback(callbackId, "updateCamera:ok")
                    }
                    return true
                }
                "devicePosition" -> {
                    // The position is read from the "data" key; an unknown value such as "left"
                    // becomes "back".
                    val position = param.optString("data", "back").let { if (it == "front" || it == "back") it else "back"}
                    cameraManager.getCameraParams(webviewId)?.put("devicePosition", position)
                    if (cameraManager.isCameraHidden(webviewId)) {
                        return false
                    }
                    val camera = cameraManager.currentCamera() as RealisticCamera1?
                    if (camera != null) {
                        if (position != "front") {
                            camera.switchCamera((camera.cameraIds().back() as Number).toInt())
                        } else {
                            camera.switchCamera((camera.cameraIds().front() as Number).toInt())
                        }
                    }
                    // "ok" is sent even when there is no current camera to switch.
                    sendCallback(callbackId, "updateCamera:ok")
                    return true
                }
                "flash" -> {
                    val flash = param.optString("data", "auto").let {
                        if (it == "on" || it == "off" || it == "auto" || it == "torch") it else "auto"
                    }
                    // Without a current camera whose id is an `Int`, nothing is stored and false
                    // is returned. Otherwise the flash is recorded both in the hide params for
                    // that camera id and in the webview params.
                    val cameraId = cameraManager.currentCamera()?.cameraId() as? Int ?: return false
                    cameraManager.getHideParams(cameraId).setFlash(flash)
                    cameraManager.getCameraParams(webviewId)?.put("flash", flash)
                    // A hidden camera is not touched; the caller gets "updateCamera:fail", yet the
                    // request still counts as handled.
                    return if (cameraManager.isCameraHidden(webviewId)) {
                        sendCallback(callbackId, "updateCamera:fail")
                        true
                    } else {
                        cameraManager.currentCamera()?.setFlash(flash)
                        sendCallback(callbackId, "updateCamera:ok")
                        true
                    }
                }
                "updateTCCamera" -> {
                    // Hiding pauses and showing resumes the current camera; no callback is sent
                    // for this case.
                    val hide = param.optBoolean("hide", false)
                    cameraManager.setCameraHidden(webviewId, hide)
                    if (hide) {
                        cameraManager.currentCamera()?.pause()
                    } else {
                        cameraManager.currentCamera()?.resume()
                    }
                    return true
                }
            }
        }
        // Reached for an unknown "cname", or when there is neither an active camera nor a hidden
        // one for this webview.
        return false
    }

    /**
     * Runs on the main handler. The optional callback can add fields to the JSON before it is
     * passed with `callbackId`, which may be null, to `invokeCallback`.
     */
    fun sendCallback(callbackId: String?, msg: String, callback: ((JSONObject) -> Unit)? = null) {
        MainHandler.getHandler().post {
            val json = JSONObject()
            json.put("errMsg", msg)
            callback?.invoke(json)
            pageCore.invokeCallback(callbackId, json.toString())
        }
    }
}
