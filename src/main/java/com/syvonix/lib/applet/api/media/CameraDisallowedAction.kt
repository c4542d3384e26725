/*
 * Handles the disallow-by-applet outcome of the camera permission request by recording the scope
 * as denied and reporting through disableAuthorized.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.disableAuthorized

internal class CameraDisallowedAction(
    private val parent: CameraAuthHandler
) : () -> Unit {

    override fun invoke() {
        parent.manager.authResultCallback("scope.camera", false)
        disableAuthorized(parent.callback, parent.apiName)
    }
}
