/*
 * Handles the answer to an applet's camera scope request. If the scope is granted, camera and
 * audio runtime permissions are requested. If it is refused, the failure goes straight to the
 * callback. Every path first reports the outcome to the scope manager under "scope.camera". After
 * that it either launches capture or reports the matching failure. On a full grant, a capture
 * builder is set from the requested media types, duration, camera position and the module's write
 * directory.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.media.camera.capture.CameraCaptureBuilder
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.permission.askForPermissions

internal class CameraPermissionHandler(
    private val owner: MediaModule,
    private val manager: AppletScopeManager,
    private val mediaTypes: List<String>,
    private val durationSeconds: Int,
    private val cameraPosition: String,
    private val requestTag: String,
    private val callback: ICallback,
    private val apiName: String
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            askForPermissions(owner.activity, "android.permission.CAMERA", "android.permission.RECORD_AUDIO")
                .onGranted {
                    manager.authResultCallback("scope.camera", true)
                    val builder = CameraCaptureBuilder(owner.activity)
                    // Both image and video, or mix, give ALL. For example, ["image","video"] gives
                    // ALL and ["video"] gives VIDEO. Anything else, including an empty list, falls
                    // back to IMAGE.
                    if (mediaTypes.contains("image") && mediaTypes.contains("video")
                        || mediaTypes.contains("mix")
                    ) {
                        builder.setCaptureMode("ALL")
                    } else if (mediaTypes.contains("video")) {
                        builder.setCaptureMode("VIDEO")
                    } else {
                        builder.setCaptureMode("IMAGE")
                    }
                    // Seconds become milliseconds, so 10 becomes 10000.
                    builder.setMaxDuration(durationSeconds * 1000)
                    builder.setUseFrontCamera(cameraPosition == "front")
                    builder.setSaveDirectory(owner.dirProvider.getDirForWrite().getAbsolutePath())
                    builder.launch(requestTag, 1022)
                }
                .onDenied { permissions ->
                    manager.authResultCallback("scope.camera", false)
                    unauthorized(callback, apiName, permissions)
                }
                .onDisallowByApplet {
                    manager.authResultCallback("scope.camera", false)
                    disableAuthorized(callback, apiName)
                }
                .go()
        } else {
            manager.authResultCallback("scope.camera", false)
            authDeny(callback, apiName)
        }
    }
}
