/*
 * Keeps one manager per host activity that tracks a stack of cameras, plus per-id hide flags, hide
 * parameters and JSON params. addCamera pauses the current top before pushing a new camera, and
 * removeCamera resumes the next one when the top is removed; both then notify listeners. A
 * lifecycle observer on the host follows the activity: on pause it stops any recording and then
 * pauses the top camera. On resume it restarts a paused top camera and publishes onCameraInitDone
 * with its max zoom. On destroy it stops every camera and drops all listeners. Pause and resume do
 * nothing unless camera permission is granted and the stack is non-empty.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.support.v4.util.SparseArrayCompat
import com.syvonix.lib.applet.camera.core.Camera
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraHideParams
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.ActivityInstanceCache
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList

internal class CameraManager private constructor(private val host: Host) {

    /**
     * The last element is the current camera; cameras below it were paused when something was
     * pushed on top.
     */
    private val cameraStack = LinkedList<Camera<*>>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Only hidden ids are stored, because setCameraHidden removes an id instead of storing false.
     */
    private val isHideCamera =
        SparseArrayCompat<Boolean>()
    private val hideParams =
        SparseArrayCompat<CameraHideParams>()
    private val cameraParams =
        SparseArrayCompat<JSONObject>()


    init {
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {

            override fun onResume() {
                if (!host.activity.isPermissionGranted(Manifest.permission.CAMERA)) {
                    return
                }
                if (!hasActiveCamera()) return

                // Only a paused camera is resumed and announced, so a camera already running is
                // left untouched.
                if (currentCamera()?.isPaused() == true) {
                    currentCamera()?.resume()
                    host.pageStack?.currentPage?.pageCore?.apply {
                        publishEvent(
                            "onCameraInitDone",
                            JSONObject().put("maxZoom", currentCamera()!!.cameraInfo().maxZoom()).toString()
                        )
                    }
                }
            }

            override fun onPause() {
                if (!host.activity.isPermissionGranted(Manifest.permission.CAMERA)) {
                    return
                }
                if (!hasActiveCamera()) return

                // Any recording is stopped, with no callback, before the camera is paused.
                if (currentCamera()?.isRecording() == true) {
                    currentCamera()?.stopRecording(null as Camera.RecordCallback?)
                }
                if (currentCamera()?.isRunning() == true) {
                    currentCamera()?.pause()
                }
            }

            override fun onDestroy() {
                clearAll()
            }
        })
    }

    interface Listener {
        fun onCameraRemoved(camera: Camera<*>)
        fun onCameraAdded(camera: Camera<*>)
    }

    companion object {

        /**
         * Instances are keyed by host.activity in the instance cache.
         */
        fun getInstance(host: Host): CameraManager {
            return instances.getOrCreate(host.activity) { CameraManager(host) } as CameraManager
        }

        private val instances = ActivityInstanceCache<CameraManager>()

    }

    /**
     * Stops cameras from the top of the stack down, then empties the stack and the listener list;
     * hide flags, hide params and camera params are kept.
     */
    private fun clearAll() {
        for (i in cameraStack.size - 1 downTo 0) {
            val camera = cameraStack[i]
            camera.stop()
        }
        cameraStack.clear()
        listeners.clear()
    }

    fun hasActiveCamera(): Boolean = cameraStack.isNotEmpty()

    fun currentCamera(): Camera<*>? = cameraStack.lastOrNull()

    fun <T : Camera<*>> currentCameraAs(): T? = currentCamera() as? T

    /**
     * An id that was never set reads as false.
     */
    fun isCameraHidden(id: Int): Boolean {
        return isHideCamera[id, false]
    }

    /**
     * Creates and stores an empty CameraHideParams on first access, so later calls for the same id
     * return that same object until removeHideParams.
     */
    fun getHideParams(cameraId: Int): CameraHideParams {
        return hideParams[cameraId] ?: CameraHideParams("").also {
            hideParams.put(cameraId, it)
        }
    }

    fun removeHideParams(cameraId: Int) {
        hideParams.remove(cameraId)
    }

    fun setCameraParams(cameraId: Int, params: JSONObject) {
        cameraParams.put(cameraId, params)
    }

    fun getCameraParams(cameraId: Int): JSONObject? {
        return cameraParams[cameraId]
    }

    fun setCameraHidden(cameraId: Int, hidden: Boolean) {
        if (hidden) {
            isHideCamera.put(cameraId, hidden)
        } else {
            isHideCamera.remove(cameraId)
        }
    }

    fun addCamera(camera: Camera<*>) {
        // A camera already in the stack is ignored, so listeners are not notified twice.
        if (cameraStack.contains(camera)) return
        if (cameraStack.isNotEmpty()) {
            currentCamera()?.pause()
        }
        cameraStack.add(camera)
        listeners.forEach { it.onCameraAdded(camera) }
    }

    fun removeCamera(camera: Camera<*>) {
        // Checked before removal. For example, with stack [A, B], removing B resumes A, while
        // removing A leaves B running.
        val resumeNext = camera == currentCamera()
        cameraStack.remove(camera)
        if (resumeNext && cameraStack.isNotEmpty()) {
            currentCamera()?.resume()
        }
        // Listeners are notified even when the camera was not in the stack.
        listeners.forEach { it.onCameraRemoved(camera) }
    }

}
