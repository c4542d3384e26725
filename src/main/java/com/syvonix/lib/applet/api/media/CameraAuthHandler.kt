/*
 * Decides what follows the camera scope prompt. On approval it asks for the Android camera
 * permission and sends each outcome to the granted, denied or disallowed action; each of these
 * reads this handler's fields. On refusal it reports the scope as denied itself.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.permission.askForPermissions

internal class CameraAuthHandler(
    val handler: MediaApiHandler,
    val manager: AppletScopeManager,
    val facing: String,
    val callback: ApiCallback,
    val apiName: String
) {

    fun handleAuthResult(result: Boolean) {
        if (result) {
            askForPermissions(
                MediaApiHandler.getActivity(handler),
                Manifest.permission.CAMERA
            )
                .onGranted(CameraGrantedAction(this))
                .onDenied(CameraDeniedAction(this)::onPermissionsDenied)
                .onDisallowByApplet(CameraDisallowedAction(this))
                .go()
        } else {
            // This is the same scope key that the three permission actions record, so every
            // outcome reports against one scope.
            manager.authResultCallback("scope.camera", false)
            authDeny(callback, apiName)
        }
    }
}
