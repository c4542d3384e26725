package com.syvonix.lib.applet.camera.core

import java.io.File

/**
 * A camera device of a page camera component, kept in the activity's CameraManager stack: it
 * previews, pauses with the page and the activity, takes photos, zooms and records.
 */
abstract class Camera<ID> {

    interface CameraInfo {
        fun maxZoom(): Int
    }

    /**
     * Gets the recorded file; it does not exist when the recording was too short or failed.
     */
    interface RecordCallback {
        fun onRecorded(file: File)
    }

    /**
     * Gets the photo's file, or null when the picture could not be taken.
     */
    interface PhotoCallback {
        fun onPhotoTaken(file: File?)
    }

    abstract fun cameraId(): ID

    abstract fun cameraInfo(): CameraInfo

    abstract fun isPaused(): Boolean

    abstract fun isRunning(): Boolean

    abstract fun isRecording(): Boolean

    abstract fun pause()

    abstract fun resume()

    abstract fun stop()

    abstract fun setFrameSize(frameSize: String)

    abstract fun setFlash(flash: String)

    abstract fun setZoom(zoom: Int)

    abstract fun takePhoto(output: File, callback: PhotoCallback)

    abstract fun startRecording(output: File, params: org.json.JSONObject?)

    abstract fun stopRecording(callback: RecordCallback?)
}
