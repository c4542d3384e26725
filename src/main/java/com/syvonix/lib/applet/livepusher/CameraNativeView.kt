/*
 * Hosts a camera inside a native view slot. onCreateView builds the ICamera class the host
 * configures, asks it for the view and an event handler, and keeps both for later calls. Update,
 * destroy and task calls reach only what that creation stored, so they do nothing before
 * onCreateView runs or when no camera class is configured. View parameters reach the camera as
 * CameraParams through a JSON round trip.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class CameraNativeView(private val host: Host) : INativeView {

    /**
     * Set only by onCreateView; stays null when the host maps no camera class.
     */
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // The camera implementation class is configured by the host, if at all
        host.componentMap?.get("camera")?.let {
            // Uses the public no-arg constructor; a missing class, or a class that is not an
            // ICamera, throws here.
            camera = Class.forName(it).newInstance() as ICamera
        }
        // If there is no camera, or it returns no view, an empty View stands in so the slot still
        // gets a view, and the handler is requested for that placeholder.
        return camera?.onCreateCamera(context, gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java), params, CameraCallback(eventChannel))?.also {
            eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, it)
        } ?: View(context).also {
            eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, it)
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // Null or empty params are passed on as null rather than parsed.
        camera?.onUpdateCamera(context, if (params.params.isNullOrEmpty()) null else gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java), params, view)
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.onDestroyCamera(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Names not listed fall through silently without calling back, and with no handler every
        // task is dropped.
        when (invokeNativeViewTaskParams.eventName) {
            "cameraFrameListenerStart" -> eventHandler?.cameraFrameListenerStart(invokeNativeViewTaskParams.data, callback)
            "cameraFrameListenerStop" -> eventHandler?.cameraFrameListenerStop(invokeNativeViewTaskParams.data, callback)
            "setCameraZoom" -> eventHandler?.setCameraZoom(invokeNativeViewTaskParams.data, callback)
            "startCameraRecord" -> eventHandler?.startCameraRecord(invokeNativeViewTaskParams.data, callback)
            "stopCameraRecord" -> eventHandler?.stopCameraRecord(invokeNativeViewTaskParams.data, callback)
            "takeCameraPhoto" -> eventHandler?.takeCameraPhoto(invokeNativeViewTaskParams.data, callback)
        }
    }
}
