package com.syvonix.lib.applet.camera.realistic

import android.content.Context
import android.util.SparseArray
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera.core.Camera
import com.syvonix.lib.applet.camera.device.CameraIds

/**
 * A camera device previewing into the surface of a page camera component.
 */
abstract class RealisticCamera(
    protected val context: Context,
    protected val surfaceProvider: CameraSurfaceProvider
) : Camera<Int>() {

    /**
     * The component's camera settings; after opening it also tells the zoom range and whether the
     * page wants the frames (it gave a frame size).
     */
    class Options(
        val resolution: String?,
        val mode: String?,
        var flash: String?,
        var frameSize: String?
    ) {
        internal var maxZoom = 0

        fun maxZoom(): Int = maxZoom

        fun needFrameListener(): Boolean = !frameSize.isNullOrEmpty()
    }

    interface OpenCallback {
        fun onOpened(status: Options)
    }

    /**
     * Gets the preview frames as tightly packed RGBA bytes.
     */
    interface FrameListener {
        fun onFrame(camera: RealisticCamera, width: Int, height: Int, rgba: ByteArray)
    }

    private val contextParams = SparseArray<Any?>()

    /**
     * Values of the component the camera belongs to, by resource id key.
     */
    fun putContextParam(key: Int, value: Any?) {
        contextParams.put(key, value)
    }

    fun contextParam(key: Int): Any? = contextParams.get(key)

    abstract fun cameraIds(): CameraIds.AvailableCameraIds<Int>

    abstract fun open(id: Int, options: Options, callback: OpenCallback)

    abstract fun isPreviewing(): Boolean

    /** Opens the preview again at the surface's new size. */
    abstract fun restartPreview()

    abstract fun setFrameListener(listener: FrameListener)

    abstract fun switchCamera(id: Int)
}
