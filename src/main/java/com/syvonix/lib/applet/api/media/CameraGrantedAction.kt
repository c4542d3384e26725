/*
 * Runs once the camera permission is granted. It records the scope as allowed, sets up a launcher
 * for image capture into the handler's writable directory, and starts it under the handler's
 * callback key.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.f.a.camera.CameraLauncher

internal class CameraGrantedAction(
    private val parent: CameraAuthHandler
) : () -> Unit {

    override fun invoke() {
        parent.manager.authResultCallback("scope.camera", true)
        val cameraLauncher =
            CameraLauncher(MediaApiHandler.getActivity(parent.handler))
        cameraLauncher.setCaptureType("IMAGE")
        // The front camera is used only when facing is exactly "front"; "back" or any other value
        // keeps the back camera.
        cameraLauncher.setCompress("front" == parent.facing)
        cameraLauncher.setStoredDirPath(MediaApiHandler.getFileManager(parent.handler).getDirForWrite().absolutePath)
        // 1018 is the request code of the camera result
        cameraLauncher.capture(MediaApiHandler.getCallbackKey(parent.handler), 1018)
    }
}
