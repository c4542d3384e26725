package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A camera the host supplies (its class is named in the host's native view classes) for the
 * "camera" native view.
 */
interface ICamera {

    /**
     * Events of the camera, sent on to the page.
     */
    interface Callback {
        fun onError()

        fun onInitDone(params: Map<String, Any>)

        fun onScanCode(params: Map<String, Any>)

        fun onStop()
    }

    /**
     * Runs the page's camera tasks on the camera's view.
     */
    interface EventHandler {
        fun cameraFrameListenerStart(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun cameraFrameListenerStop(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun setCameraZoom(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun startCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun stopCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun takeCameraPhoto(data: Map<String, Any>?, callback: INativeView.ICallback)
    }

    /**
     * Returns the camera's view, or null to let the SDK put a blank view in its place.
     */
    fun onCreateCamera(
        context: Context,
        cameraParams: CameraParams,
        showNativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    /**
     * cameraParams is null when the page sent no parameters.
     */
    fun onUpdateCamera(
        context: Context,
        cameraParams: CameraParams?,
        showNativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)
}
