/*
 * Wraps the legacy android.hardware.Camera API around one open camera at a time, kept in the
 * nullable camera field, whose non-null state (isOpen) is what zoom, flash, capture and the focus
 * loop check. openCamera and resume go through openCameraWithConfig, which lets an optional
 * OnConfigListener edit parameters, then sets focus mode and zoom, binds the stored
 * SurfaceTexture, sets display orientation and starts preview. autoFocusCallback and
 * focusRetryTask form a loop on the creating thread's handler that refocuses about once a second
 * until releaseCamera removes the pending task and clears camera. pause keeps the id and listener
 * so resume reopens the same camera, while close clears both.
 */
package com.syvonix.lib.applet.camera.device

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import com.syvonix.lib.applet.camera.util.getDisplayOrientation
import com.syvonix.lib.applet.modules.log.FLog

class CameraController(context: Context) : CameraIds<Int> {

    companion object {
        /**
         * Preference order for chooseFocusMode: the first entry the camera supports wins, so
         * continuous-video beats continuous-picture when both are offered.
         */
        private val focusModes = listOf("continuous-video", "continuous-picture", "auto", "infinity", "fixed")
    }

    interface OnConfigListener {
        fun configure(parameters: Camera.Parameters)
    }

    private var surfaceTexture: SurfaceTexture? = null

    private var camera: Camera? = null

    /**
     * -1 means no camera chosen; openCamera sets it and close resets it.
     */
    private var cameraId: Int = -1

    /**
     * Scanned once when the controller is built, so getAvailableIds returns this same instance for
     * the controller's life.
     */
    private val cameraIds = findCameraIds()

    private var displayOrientation: Int = 0

    private var config: OnConfigListener? = null
    /**
     * Set by pause and cleared by resume or by a completed open.
     */
    private var paused = false

    private val display: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
    /**
     * Bound to the constructing thread's Looper, so the controller must be built on a thread that
     * has one or the !! throws; focus retries run on that thread.
     */
    private val handler: Handler = Handler(Looper.myLooper()!!)

    @Suppress("DEPRECATION")
    private val autoFocusCallback: Camera.AutoFocusCallback = object : Camera.AutoFocusCallback {
        override fun onAutoFocus(success: Boolean, camera: Camera?) {
            if (!isOpen) return
            // Schedules the next one-shot focus 1000 ms later, so focusing repeats while the
            // camera stays open.
            handler.postDelayed(focusRetryTask, 1000)
        }
    }

    private val focusRetryTask: Runnable = object : Runnable {
        override fun run() {
            // Skips a retry that fires after the camera was released.
            if (!isOpen) return
            camera?.autoFocus(autoFocusCallback)
        }
    }

    /**
     * Keeps the last id seen for each facing and -1 when a facing is absent; for cameras 0 back, 1
     * front, 2 front the result is front 2, back 0.
     */
    private fun findCameraIds(): CameraIds.AvailableCameraIds<Int> {
        val info = Camera.CameraInfo()
        val numberOfCameras = Camera.getNumberOfCameras()

        var backFacingCameraId = -1
        var frontFacingCameraId = -1
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, info)

            val facing = info.facing
            when (facing) {
                Camera.CameraInfo.CAMERA_FACING_FRONT -> {
                    frontFacingCameraId = i
                }
                Camera.CameraInfo.CAMERA_FACING_BACK -> {
                    backFacingCameraId = i
                }
                else ->
                    if (frontFacingCameraId >= 0 && backFacingCameraId >= 0) break
            }
        }
        return CameraIds.AvailableCameraIds(frontFacingCameraId, backFacingCameraId)
    }

    @Synchronized
    private fun releaseCamera() {
        try {
            // Drops any pending focus retry before the camera goes away.
            handler.removeCallbacks(focusRetryTask)
            camera?.stopPreview()
            camera?.release()
        } catch (e: Throwable) {
            FLog.d("VirtualCamera1", "drawFrame e.message=${e.message}")
            e.printStackTrace()
        } finally {
            // In finally so camera is cleared even when stopPreview or release throws, which makes
            // isOpen false either way.
            camera = null
        }
    }

    val isOpen get() = camera != null

    fun pause() {
        if (isOpen) {
            releaseCamera()
        }
        paused = true
    }

    fun resume() {
        // Reuses the id and listener that pause left in place.
        openCameraWithConfig(getCurrentId(), config)
        paused = false
    }

    fun close() {
        releaseCamera()
        cameraId = -1
        config = null
    }

    override fun getAvailableIds(): CameraIds.AvailableCameraIds<Int> {
        return cameraIds
    }

    override fun getCurrentId(): Int {
        return cameraId
    }

    fun hasCurrentCamera(): Boolean =
            CameraIds.CameraIdUtils.hasCurrentCamera(this)

    fun isPaused() = paused

    override fun hasCameraId(id: Int): Boolean =
            CameraIds.CameraIdUtils.containsId(this, id)

    fun setZoom(zoom: Int) {
        val camera = camera
        if (camera != null) {
            val params = camera.parameters
            if (params.isSmoothZoomSupported) {
                camera.stopPreview()
                camera.startSmoothZoom(Math.min(zoom, params.maxZoom))
                camera.startPreview()
            } else if (params.isZoomSupported) {
                if (params.zoom != zoom) {
                    params.zoom = Math.min(zoom, params.maxZoom)
                    camera.parameters = params
                }
            }
        }
    }

    fun openCamera(id: Int, config: Any?) {
        // The parameter is typed Any? but only an OnConfigListener or null gets past this check.
        if (config != null && config !is OnConfigListener) {
            throw IllegalStateException("Only accept OnConfigListener as config parameter")
        }
        // Stored before opening, so resume retries this id even if the open below fails.
        cameraId = id
        if (isOpen) {
            releaseCamera()
        }
        openCameraWithConfig(cameraId, config as? OnConfigListener)
    }

    @Synchronized
    private fun openCameraWithConfig(id: Int, config: OnConfigListener?) {
        // Any failure in these steps is logged and swallowed, so callers learn the outcome only
        // through isOpen.
        try {
            camera = Camera.open(id)
            val cameraParameters = camera?.parameters
            if (cameraParameters != null) {
                if (config != null) {
                    // The listener runs first, so focusMode and zoom it sets are overwritten on
                    // the next two lines.
                    config.configure(cameraParameters)
                }
                cameraParameters.focusMode = chooseFocusMode(cameraParameters)
                cameraParameters.zoom = 0
            }
            camera?.parameters = cameraParameters
            camera?.setPreviewTexture(surfaceTexture)
            // Orientation is computed from the display rotation at open time only.
            displayOrientation = getDisplayOrientation(display, id)
            camera?.setDisplayOrientation(displayOrientation)
            camera?.startPreview()
            paused = false
            // Starts the refocus loop driven by autoFocusCallback.
            camera?.autoFocus(autoFocusCallback)
            // The continuous focus modes keep focusing themselves and the auto mode keeps its
            // one-shot autoFocus; the others cancel the one-shot autoFocus right after it.
            if (cameraParameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO &&
                    cameraParameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE &&
                    cameraParameters?.focusMode != Camera.Parameters.FOCUS_MODE_AUTO) {
                camera?.cancelAutoFocus()
            }
            // Reached only when every step above succeeded, so a failed open keeps the previous
            // listener.
            this.config = config
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("VirtualCamera1", null, e)
        }
    }

    /**
     * Falls back to the camera's first supported mode when none of focusModes is offered; for
     * supported ["macro", "auto"] the result is "auto".
     */
    private fun chooseFocusMode(cameraParameters: Camera.Parameters): String {
        val supportedFocusModes = cameraParameters.supportedFocusModes
        var selectedMode = supportedFocusModes[0]
        for (mode in focusModes) {
            if (supportedFocusModes.contains(mode)) {
                selectedMode = mode
                break
            }
        }
        return selectedMode
    }

    fun setFlashMode(flashMode: String) {
        val cameraParameters = camera
        if (cameraParameters != null) {
            // Preview is stopped and restarted around the change; an unknown string maps to auto,
            // and a mode missing from the supported list (or a null list) leaves flash untouched.
            cameraParameters.stopPreview()
            val params = cameraParameters.parameters
            val mode: String = when (flashMode) {
                "on" -> Camera.Parameters.FLASH_MODE_ON
                "off" -> Camera.Parameters.FLASH_MODE_OFF
                "torch" -> Camera.Parameters.FLASH_MODE_TORCH
                else -> Camera.Parameters.FLASH_MODE_AUTO
            }
            val supportedFlashModes = params.supportedFlashModes
            if (supportedFlashModes?.contains(mode) == true) {
                params.flashMode = mode
                cameraParameters.parameters = params
            }
            cameraParameters.startPreview()
        }
    }

    /**
     * Takes a JPEG picture and starts the preview again; onTaken gets null without an open camera.
     */
    fun takePicture(onTaken: (ByteArray?) -> Unit) {
        // Calls onTaken(null) and returns at once when no camera is open.
        val camera = camera ?: return onTaken(null)
        camera.takePicture(null, null) { data, taken ->
            taken.startPreview()
            onTaken(data)
        }
    }

    fun setPreviewTexture(texture: SurfaceTexture) {
        // Only stored here; it reaches the camera on the next open.
        surfaceTexture = texture
    }
}
